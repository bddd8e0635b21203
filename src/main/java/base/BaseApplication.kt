package base

import android.app.Application
import com.blankj.utilcode.util.Utils

/** Sets up the utility library, whose own start-up provider is not part of this build's manifest. */
open class BaseApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Utils.init(this)
    }
}
