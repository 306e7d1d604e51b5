/*
 * Hosts the discounts list as its child screen and forwards service-related activity results to
 * the DiscountFragment child. On resume it calls disableDrawer on the host activity when
 * isDrawerEnabled() returns false.
 */
package net.garnetix.fragment.wrapper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import net.garnetix.activity.GarnetixActivity;
import net.garnetix.fragment.WrapperFragment;
import net.garnetix.fragment.discount.DiscountFragment;
import net.garnetix.fragment.discount.DiscountsFragment;
import net.garnetix.fragment.service.ServicesFragment;
import net.garnetix.util.GarnetixUtils;

public class DiscountWrapper extends WrapperFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFragment(new DiscountsFragment(), getArguments(), false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The drawer is only touched when the host is a GarnetixActivity; other hosts are left
		// unchanged.
		if (getContext() instanceof GarnetixActivity) {
			if (!isDrawerEnabled()) {
				((GarnetixActivity) getContext()).disableDrawer();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A services result is forwarded only if checkAuth passes; otherwise it is dropped.
		if(requestCode == ServicesFragment.SERVICES_CODE){
			if(!GarnetixUtils.checkAuth(getChildFragmentManager()))
				return;
			// The child is looked up by DiscountFragment's simple class name; a null result means
			// there is no such child, and the result is ignored.
			Fragment discountFragment = fragmentInWrapper(DiscountFragment.class.getSimpleName());
			if(discountFragment == null)
				return;
			discountFragment.onActivityResult(requestCode, resultCode, data);
		}
		// Service info results skip the auth check and go straight to the child.
		if(requestCode == ServicesFragment.SERVICE_INFO){
			Fragment discountFragment = fragmentInWrapper(DiscountFragment.class.getSimpleName());
			if(discountFragment == null)
				return;
			discountFragment.onActivityResult(requestCode, resultCode, data);
		}
	}
}
