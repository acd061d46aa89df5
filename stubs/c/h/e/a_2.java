// Stand-in for the support library's ContextCompat under its short names: c() is getDrawable.
package c.h.e;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class a_2 {
    public static Drawable c(Context context, int id) {
        return context.getDrawable(id);
    }
}
