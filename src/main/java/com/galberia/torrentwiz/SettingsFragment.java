/*
 * Hosts the settings screen: it inflates the layout, colours the background by theme, makes its
 * toolbar the support action bar with an up arrow that runs the activity's back handling, and
 * nests a second settings fragment in R.id.setting_parent. Its public methods each forward one
 * setting to the torrent session reached through the HomeActivity's service field. The limit
 * setters also save the value through AppSettings, while the DHT, LSD, uTP and UPnP toggles only
 * change the live session. The activity and prefs fields are assigned in onCreateView, so every
 * public method needs the view to have been created first.
 */
package com.galberia.torrentwiz;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.frostwire.jlibtorrent.SettingsPack;
import com.frostwire.jlibtorrent.swig.ip_filter;
import com.frostwire.jlibtorrent.swig.settings_pack;
import com.galberia.torrentwiz.billing.IpFilterLoader;

public class SettingsFragment extends Fragment{

    /**
     * Assigned in onCreateView; every session call below goes through activity.service.session.
     */
    private HomeActivity activity;

    boolean settingsChanged = false;

    /**
     * Created in onCreateView; the limit setters write through it, so they need it to be non-null.
     */
    AppSettings prefs;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.activity_settings, container, false);

        // Theme 0 gives a white background, and any other value gives the dark window colour.
        if(new AppSettings(getActivity()).getTheme()==0)root.setBackgroundColor(getResources().getColor(android.R.color.white));
        else root.setBackgroundColor(getResources().getColor(R.color.window_bg_black));
prefs = new AppSettings(getActivity());


        // The cast throws ClassCastException if this fragment is hosted by any activity other than
        // HomeActivity.
        activity = (HomeActivity)getActivity();

        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        AppCompatActivity act = (AppCompatActivity) getActivity();
        // Must come before getSupportActionBar below, which returns the action bar installed here.
        act.setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("cek", "home selected");
                // The up arrow behaves exactly like the device back key.
                activity.onBackPressed();
            }
        });
        ActionBar actionBar = act.getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(getString(R.string.title_activity_limits_settings));


        // Fully qualified because that class has the same simple name as this one.
        replaceFragment(new com.galberia.torrentwiz.fragments.SettingsFragment());


         return root;
    }

    /**
     * Installs a newly constructed, empty ip_filter, replacing any filter loaded by loadIpFilter.
     */
    public void clearIpFilter() {
        activity.service.session.swig().set_ip_filter(new ip_filter());
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, not only home, triggers back, after which the default handling still runs.
        activity.onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        try {
            // Hides group R.id.main in the shared options menu while this screen is shown; any
            // exception is printed and ignored.
            menu.setGroupVisible(R.id.main,false);
        }catch (Exception ex){ex.printStackTrace();}

    }

    /**
     * A null fragment is ignored. The child fragment manager ties the nested fragment to this
     * fragment's lifecycle. The transaction is not added to the back stack, so back does not undo
     * it; the tag only lets the child be found by tag.
     */
    private void replaceFragment(android.app.Fragment fragment) {

        if (fragment != null) {

            String backStateName = "detailFragment";

                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.replace(R.id.setting_parent, fragment, backStateName);
                ft.commit();

        }
    }



    public SettingsPack getSettingsPack(){
        // Returns the session's current pack; setMaxActiveTorrents edits such a pack and applies
        // it back.
        return activity.service.session.settings();
    }


    public void setMaxConnections(int maxConnections){

        // The count is saved before it is applied, so the preference is stored even if the session
        // call throws.
        prefs.saveInt("key_no_conn",maxConnections);

        activity.service.session.maxConnections(maxConnections);
    }

    public void setDownloadLimit(int value){
        prefs.saveInt("key_down_max_speed",value);
        // Stored in units of 1024 bytes and sent to the session in bytes, e.g. 50 becomes 51200;
        // values above 2097151 overflow int.
        int limit = value * 1024;
        activity.service.session.downloadRateLimit(limit);
    }

    public void setUploadLimit(int value){
        prefs.saveInt("key_up_max_speed",value);
        int limit = value * 1024;
        activity.service.session.uploadRateLimit(limit);
    }

    public void setMaxActiveDownloads(int maxActiveDownloads){

        prefs.saveInt("key_act_downo",maxActiveDownloads);
        activity.service.session.maxActiveDownloads(maxActiveDownloads);
    }

    public void setMaxActiveSeeds(int maxActiveSeeds){

        activity.service.session.maxActiveSeeds(maxActiveSeeds);
        prefs.saveInt("key_act_upo", maxActiveSeeds);
    }

    /**
     * Unlike the toggles below, this reads the whole current pack, changes the active limit and
     * applies the full pack again.
     */
    public void setMaxActiveTorrents(int maxActiveTorrents){

        prefs.saveInt("key_max_act_torrents", maxActiveTorrents);
        SettingsPack p = activity.service.session.settings();


        p.activeLimit(maxActiveTorrents);

        activity.service.session.applySettings(p);
    }

    public void setDhtEnabled(Boolean b){
        // A fresh pack carries only this one value, so applying it changes just DHT; the choice is
        // not saved to prefs.
        SettingsPack p = new SettingsPack();

        p.enableDht(b);
        activity.service.session.applySettings(p);
    }

    public void setLsdEnabled(Boolean b){
        SettingsPack p = new SettingsPack();

        p.broadcastLSD(b);
        activity.service.session.applySettings(p);
    }

    public void setUtpEnabled(Boolean b){
        SettingsPack pack = new SettingsPack();

        // Only incoming uTP is switched; outgoing uTP is left as it was.
        pack.setBoolean(settings_pack.bool_types.enable_incoming_utp.swigValue(), b);

        activity.service.session.applySettings(pack);
    }


    public void setUpnpEnabled(Boolean b){
        SettingsPack pack = new SettingsPack();

        pack.setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), b);

        activity.service.session.applySettings(pack);
    }




    /**
     * These delegate to the service, which owns the port, proxy, encryption and pause logic.
     */
    public void useRandomPort(){
        activity.service.useRandomPort();
    }

    public void setListenPort(int port){

        activity.service.setListenPort(port);
    }

    public void applyProxySettings(){
        activity.service.applyProxySettings();
    }

    public void loadIpFilter(String filePath){

        IpFilterLoader ipFilterLoader = new IpFilterLoader(filePath);
        ipFilterLoader.setCallback(new IpFilterLoader.IpFilterCallback() {
            @Override
            public void onFilterLoaded(ip_filter filter,boolean result) {
                // The filter is applied only when loading succeeded and a session exists; the
                // toast below is shown in every case with the same message.
                if(result && activity.service.session != null) {

                    activity.service.session.swig().set_ip_filter(filter);

                }
                Toast.makeText(getActivity(),getString(R.string.filter_message),Toast.LENGTH_LONG).show();
            }
        });
        ipFilterLoader.load();
    }

    public void applyEncryptionSettings(){
        activity.service.applyEncryptionSettings();
    }


    public void resumeOrPauseSession(){

        activity.service.resumeOrPauseSession();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);

    }
}
