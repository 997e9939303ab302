// Stands in for the phone framework's miui.preference.PreferenceActivity: the platform's
// PreferenceActivity as it is.
package miui.preference;

public class PreferenceActivity extends android.preference.PreferenceActivity {
}
