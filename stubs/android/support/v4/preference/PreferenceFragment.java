// Stand-in for the support library's android.support.v4.preference.PreferenceFragment, which no
// registry here serves: it hands all its work on to the platform's PreferenceFragment.
package android.support.v4.preference;

public class PreferenceFragment extends android.preference.PreferenceFragment {
}
