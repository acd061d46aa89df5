// Stand-in for the support library's Fragment under its short names: hands on to the platform's
// android.app.Fragment, whose calls reach a() (onCreateView), b() (onCreate), c() (onActivityCreated) and V() (onResume).
package c.k.a;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class d_2 extends Fragment {
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void b(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void c(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void V() {
        super.onResume();
    }

    public Context r() {
        return getContext();
    }

    public FragmentManager w() {
        return getFragmentManager();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        b(savedInstanceState);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        c(savedInstanceState);
    }

    @Override
    public final void onResume() {
        V();
    }
}
