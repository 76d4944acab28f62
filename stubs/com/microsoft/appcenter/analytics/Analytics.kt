// Stand-in for App Center's analytics module (see com.microsoft.appcenter.AppCenter): a module that App Center starts.
package com.microsoft.appcenter.analytics

class Analytics private constructor()
