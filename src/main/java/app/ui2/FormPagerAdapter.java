/*
 * Supplies three onboarding pages to a ViewPager, each an OnboardingPageFragment built for its
 * position, 0 to 2.
 */
package app.ui2;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.afo.OnboardingPageFragment;

public class FormPagerAdapter  extends FragmentPagerAdapter {

    public FormPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        return OnboardingPageFragment.newInstance(position);
    }
}
