package chat.aster.app

import android.app.job.JobParameters
import android.app.job.JobService

/**
 * Job that sweeps the eph site profiles, handing the sweep the ids of
 * the remembered ones.
 */
class EphSweepService : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        runCatching {
            // Set up before the sweep runs; any failure is swallowed so the job still ends.
            EphProc.init(this)
            EphSiteWeb.sweepProfiles(this,
                EphSitePolicy.rememberedIds(getSharedPreferences(EphProc.PREFS, MODE_PRIVATE)
                    .getStringSet(EphSiteActivity.KEY_REMEMBERED, emptySet()).orEmpty()), null)
        }
        // All work is done synchronously, so the job is reported finished right away.
        return false
    }
    override fun onStopJob(params: JobParameters?): Boolean = false
}
