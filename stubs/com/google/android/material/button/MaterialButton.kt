// Stands in for Material Components' MaterialButton (com.google.android.material:material and its dependencies are not in the offline repository): a button with a start icon.
package com.google.android.material.button

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class MaterialButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {
    var icon: Drawable? = null
        set(value) {
            field = value
            setCompoundDrawablesRelativeWithIntrinsicBounds(value, null, null, null)
        }
}
