/*
 * Decodes drawable resources into bitmaps through the current MainActivity's resources, so an
 * active MainActivity instance is required.
 */
package demo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.callevik.doudizhu.R

object ResourceManager {
    private fun getResource(id:Int):Bitmap {
        return BitmapFactory.decodeResource(MainActivity.instance().getResources(), id);
    }

    fun getShareIcon():Bitmap {
        return getResource(R.drawable.share_icon);
    }
}
