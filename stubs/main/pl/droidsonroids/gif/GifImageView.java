// Stand-in for android-gif-drawable's pl.droidsonroids.gif.GifImageView (the real one decodes GIFs in native code).
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A plain ImageView: images show, GIFs do not animate.
 */
public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
