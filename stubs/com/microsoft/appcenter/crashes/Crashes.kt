// Stand-in for App Center's crash reports module (see com.microsoft.appcenter.AppCenter): a module that App Center starts.
package com.microsoft.appcenter.crashes

class Crashes private constructor()
