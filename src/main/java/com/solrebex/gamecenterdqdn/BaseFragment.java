package com.solrebex.gamecenterdqdn;

import android.support.v4.app.Fragment;

/**
 * The common base of the pages of HomeActivity.
 */
public class BaseFragment extends Fragment {
}
