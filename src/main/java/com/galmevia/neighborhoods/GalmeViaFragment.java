/*
 * Empty base class over the support-library Fragment, which TourPlaceFragment extends.
 */
package com.galmevia.neighborhoods;

import android.support.v4.app.Fragment;

public class GalmeViaFragment extends Fragment
{
}
