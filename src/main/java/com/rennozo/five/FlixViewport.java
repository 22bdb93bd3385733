/*
 * FlixViewport.tv is true only when the UI mode service is a UiModeManager reporting television
 * mode, and false when the service is absent.
 */
package com.rennozo.five;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

final class FlixViewport {
    static boolean tv(Context context) {
        Object service = context.getSystemService(Context.UI_MODE_SERVICE);
        return service instanceof UiModeManager
                && ((UiModeManager) service).getCurrentModeType()
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

}
