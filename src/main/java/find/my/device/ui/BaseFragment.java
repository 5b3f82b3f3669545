/*
 * Base for screens that BaseActivity stacks, supplying tag and title resource.
 */
package find.my.device.ui;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

	public abstract String getFragmentName();

	public abstract int getTitleRes();


}
