/*
 * Shows a WorkerFragment for one company and worker, and turns a services selection into an
 * EntryActivity launch. onCreate keeps the "beauty_shop" company and "master_id" from the
 * arguments. startEntryActivity later copies them into the launch intent, together with the
 * services the result carries.
 */
package net.garnetix.fragment.wrapper;

import android.content.Intent;
import android.os.Bundle;

import net.garnetix.activity.EntryActivity;
import net.garnetix.fragment.WrapperFragment;
import net.garnetix.fragment.service.ServicesFragment;
import net.garnetix.fragment.worker.WorkerFragment;
import net.garnetix.model.Company;
import net.garnetix.util.GarnetixUtils;

public class WorkerWrapper extends WrapperFragment {

    private Company company;
    private int workerID;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate, so the arguments must be set before this fragment is created; a
        // missing id yields 0.
        company = getArguments().getParcelable("beauty_shop");
        workerID = getArguments().getInt("master_id");
        setFragment(new WorkerFragment(), getArguments(), false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == ServicesFragment.SERVICES_CODE){
            // If checkAuth fails, the entry screen is not opened.
            if(!GarnetixUtils.checkAuth(getChildFragmentManager()))
                return;
            startEntryActivity(data);
        }
        if(requestCode == ServicesFragment.SERVICE_INFO){
            // Service info results are passed on to the child fragments instead.
            sendToChilds(requestCode,resultCode,data);
        }
    }

    private void startEntryActivity(Intent data) {
        Intent intent = new Intent(getActivity(), EntryActivity.class);
        intent.putExtra("beauty_shop", company);
        intent.putExtra("master_id", workerID);
        // A nonzero master_id in the result overrides the stored one; 0 keeps workerID.
        if(data.getIntExtra("master_id", 0) != 0)
            intent.putExtra("master_id", data.getIntExtra("master_id", 0));
        intent.putParcelableArrayListExtra("services", data.getParcelableArrayListExtra("services"));
        // Started from the activity with request code 2002, so the result returns to the
        // activity's onActivityResult, not to this fragment.
        getActivity().startActivityForResult(intent, 2002);
    }
}
