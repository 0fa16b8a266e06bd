/*
 * Each time this screen resumes, it builds a fresh LockscreenSettings and runs its two migration
 * steps on it, always in the same order.
 */
package com.evdanex.skinny;

public class ConfigMigrationActivity extends android.support.v4.app.FragmentActivity {
    LockscreenSettings setupManager;

    @Override
    protected void onResume() {
        super.onResume();
        // Reruns the lockscreen config migrations every time the activity resumes.
        setupManager = new LockscreenSettings(this);
        setupManager.migrateOldConfig();
        setupManager.removeRwcType();
    }
}
