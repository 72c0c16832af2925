/*
 * STAND-IN for the outside ad network the app shows ads from, which cannot be had here. It fetches
 * nothing: each ad is a plain grey box labelled "Ad", of the height of its format.
 */
package adnetwork;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public enum Format {
        BANNER(50),
        CONTENT(80);

        final int heightDp;

        Format(int heightDp) {
            this.heightDp = heightDp;
        }
    }

    public AdView(Context context, Format format) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setHeight(Math.round(format.heightDp * context.getResources().getDisplayMetrics().density));
    }
}
