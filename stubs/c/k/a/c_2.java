// Stand-in for the support library's DialogFragment under its short names: j() is setCancelable and
// a() is show, handed on to the platform's android.app.DialogFragment.
package c.k.a;

import android.app.DialogFragment;
import android.app.FragmentManager;

public class c_2 extends DialogFragment {
    public void j(boolean cancelable) {
        setCancelable(cancelable);
    }

    public void a(FragmentManager manager, String tag) {
        show(manager, tag);
    }
}
