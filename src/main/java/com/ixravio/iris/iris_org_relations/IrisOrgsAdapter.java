package com.ixravio.iris.iris_org_relations;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixravio.iris.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Adapter for clinic list
 */
class IrisOrgsAdapter extends BaseAdapter {
    //Constant for log tagging
    private String TAG = getClass().getSimpleName();
    private Context mContext;
    private ArrayList<IrisOrganization> mOrgs;

    public IrisOrgsAdapter(Context context, ArrayList<IrisOrganization> orgs) {
        mContext = context;
        mOrgs = orgs;
    }

    @Override
    public int getCount() {
        return mOrgs.size();
    }

    @Override
    public Object getItem(int position) {
        return mOrgs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflate the template if necessary
        if (convertView == null) {
            // Only a null convertView inflates a new row from iris_org_list; a recycled row is
            // given the plain look below before it is styled.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.iris_org_list, parent, false);
        }
        String patients = buildPatientNames(mOrgs.get(position).getOrgPatients());

        //find necessary views and populate them
        TextView orgName = convertView.findViewById(R.id.orgName);
        TextView patientNames = convertView.findViewById(R.id.patientNames);

        //populate the text views
        orgName.setText(mOrgs.get(position).getOrgName());
        patientNames.setText(patients);

        // Start every row plain, as iris_org_list has it, so no recycled row keeps the last styling
        orgName.setTextColor(Color.BLACK);
        patientNames.setTextColor(mContext.getResources().getColor(android.R.color.darker_gray));
        convertView.findViewById(R.id.chevron).setVisibility(View.VISIBLE);
        convertView.findViewById(R.id.downloadTextView).setVisibility(View.GONE);

        // Download takes precedence over the inactive styling, matching the order of checks in
        // IrisOrgPickerActivity.handleItemClicked.
        if (mOrgs.get(position).getRequireAppDownload()) {
            ImageView chevron = convertView.findViewById(R.id.chevron);
            chevron.setVisibility(View.INVISIBLE);
            //make the download message text visible if the download is needed
            TextView downloadTextView = convertView.findViewById(R.id.downloadTextView);
            downloadTextView.setVisibility(View.VISIBLE);
        } else if (!mOrgs.get(position).getActiveMobileApp()) {
            // Inactive orgs are greyed and lose the chevron, since tapping them opens the browser
            // rather than the app.
            patientNames.setTextColor(Color.LTGRAY);
            orgName.setTextColor(Color.LTGRAY);

            ImageView chevron = convertView.findViewById(R.id.chevron);
            chevron.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Takes a JSONArray and parses through the patient names while building a string
     *
     * @param patientArray - JSONarray of a user's patients
     * @return string of patient names
     */
    protected String buildPatientNames(JSONArray patientArray) {
        StringBuilder patientNameBuilder = new StringBuilder();
        //Create a patient list
        for (int index = 0; index < patientArray.length(); index++) {
            try {
                patientNameBuilder.append(patientArray.getString(index));
                // The separator goes between names only. For example, ["Ann", "Ben"] gives "Ann,
                // Ben".
                if (index != patientArray.length() - 1) {
                    patientNameBuilder.append(", ");
                }
            } catch (JSONException exception) {
                // A failed element is logged and skipped along with its separator. A failure in
                // the middle still joins the others; for example, A, bad, C gives "A, C".
                Log.e(TAG, exception.toString());
            }
        }
        return patientNameBuilder.toString();
    }
}
