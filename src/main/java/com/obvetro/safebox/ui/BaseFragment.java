/*
 * Subclass of the platform Fragment that adds no members of its own.
 */
package com.obvetro.safebox.ui;

import android.app.Fragment;

public class BaseFragment extends Fragment {
}
