package chat.aster.app

import android.view.accessibility.AccessibilityManager

// The build compiles against Android 15, which lacks this API 36 member; callers guard on SDK_INT >= 36.
val AccessibilityManager.isHighContrastTextEnabled: Boolean
    get() = AccessibilityManager::class.java.getMethod("isHighContrastTextEnabled").invoke(this) as Boolean
