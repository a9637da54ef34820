// Replacement for the BadgeView library (com.allenliu.badgeview), which no registry serves.
package com.allenliu.badgeview;

import android.content.Context;

public class BadgeFactory {
    public static BadgeView create(Context context) {
        return new BadgeView(context);
    }
}
