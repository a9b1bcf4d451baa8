/*
 * An AndroidX fragment with no members of its own.
 */
package app.messenger;

import androidx.fragment.app.Fragment;

public class PlaceholderFragment extends Fragment {
}
