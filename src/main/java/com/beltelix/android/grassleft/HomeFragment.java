/*
 * Shows two status strings kept in the default shared preferences and offers hiring a grass mower
 * for diamonds. onViewCreated loads the language and the stored rate and diamond strings, picks a
 * random tip, wires two buttons and starts a timer that copies the two preference strings into the
 * text views every 100 ms; onDestroyView stops it. The people button opens a dialog with the
 * mower's rate and remaining time. Its positive button runs contract, which spends two diamonds
 * for 3600 more seconds and sends the new count to Firebase.
 */
package com.beltelix.android.grassleft;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class HomeFragment extends Fragment {

    TextView fevertext;
    TextView kpsgrasstext;
    Handler checkHandler2;
    Timer checkTimer2;
    int language;
    SharedPreferences data;
    /**
     * Stored strings that lock.unlock reads back as long values; lock.lock gives the string form
     * that is stored again.
     */
    String kpsgrass = "8904";
    String diamond = "8904";
    private lock lock = new lock();
    String tips;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        data = PreferenceManager.getDefaultSharedPreferences(getActivity());
        language = data.getInt("language",0);
        kpsgrass = data.getString("kpsgrass","8904");
        diamond = data.getString("diamond","8904");

        kpsgrasstext = (TextView)view.findViewById(R.id.kpsgrasstext);
        fevertext = (TextView)view.findViewById(R.id.fevertext);

        Random tipsrandom = new Random();
        // nextInt(2) yields 0 or 1 and picks one of two tips; in English both choices are the same
        // text.
        int gettips = tipsrandom.nextInt(2);

        if(gettips == 0){
            if(language == 0){
                tips = "[TIPS]アップデートはこまめにチェック！";
            }else if(language == 1){
                tips = "[TIPS]GPS means Grass Per Second";
            }
        }else{
            if(language == 0){
                tips = "[TIPS]タイムゾーン変更で連続ログインは途切れます";
            }else if(language == 1){
                tips = "[TIPS]GPS means Grass Per Second";
            }
        }


        view.findViewById(R.id.peoplebutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                people();
            }
        });
        view.findViewById(R.id.mapbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).map();
            }
        });

        //reloadhome用
        checkHandler2 = new Handler();
        checkTimer2 = new Timer(false);
        // Runs at once and then every 100 ms on the Timer's own thread. The body only posts to
        // checkHandler2, which was created on the main thread, because the views may be changed
        // only there.
        checkTimer2.schedule(new TimerTask() {

            @Override
            public void run() {
                checkHandler2.post(new Runnable() {

                    @Override
                    public void run() {
                        String fevertextgetdata = data.getString("fevertext","");
                        String kpsgrasstextgetdata = data.getString("kpsgrasstext","");

                        // The stored value "tips" is a marker for this fragment's randomly chosen
                        // tip; any other value, including the empty default, is shown as it is.
                        if(fevertextgetdata.equals("tips")){
                            fevertext.setText(tips);
                        }else{
                            fevertext.setText(fevertextgetdata);
                        }
                        kpsgrasstext.setText(kpsgrasstextgetdata);
                    }
                });
            }
        }, 0, 100); // end of timer

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the polling so that no further updates are posted to views that no longer exist.
        checkTimer2.cancel();
    }

    //草刈りおじさん画面
    private void people() {
        // peopletimesec holds the remaining mower time in seconds. kpsgrass was read once in
        // onViewCreated, so a later change shows only after the view is rebuilt.
        long startnumbersec = lock.unlock(data.getString("peopletimesec", "8904"));
        long kpsnumber = lock.unlock(kpsgrass);

        // Splits seconds into parts: 3725 gives second 5 and minute 62, then hour (62 - 2) / 60 =
        // 1 and minute 2, shown as 1h 2m 5s.
        long second = startnumbersec % 60;
        long minute = (startnumbersec - second) / 60;
        long hour = (minute - (minute % 60)) / 60;
        minute = minute % 60;

        // Floors the rate to tens and divides by ten, so a stored 1234 is shown as 123 per second.
        long kpshowmuch = (kpsnumber - (kpsnumber % 10)) / 10;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if(language == 0){
            builder.setMessage("草刈りおじさん(" + kpshowmuch + "本/秒)\n" +
                    "は君がいない間に草を刈ってくれるよ！\n(残り:" + hour + "時間" + minute + "分" + second + "秒)")
                    .setTitle("草刈りおじさん")
                    .setPositiveButton("一時間分雇う(ダイヤ2個)", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            contract();
                        }
                    }).setNegativeButton("雇わない", null);
        }else if(language == 1){
            builder.setMessage("Grass Mower(" + kpshowmuch + "grasses/s)\n" +
                    " can mow grasses while you aren`t here.\n(" + hour + "hour " + minute + "minute" + second + "second left)")
                    .setTitle("Contract Grass Mower")
                    .setPositiveButton("Contract 60min(Need 2 diamonds)", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            contract();
                        }
                    }).setNegativeButton("Cancel", null);
        }

        builder.show();
    }

    private void contract(){
        // Re-reads the count from preferences instead of using the value loaded with the view,
        // because MailboxFragment also writes it.
        diamond = data.getString("diamond","8904");
        long now = lock.unlock(diamond);
        // With fewer than two diamonds the tap does nothing and no message is shown.
        if(now >= 2){
            diamond = lock.lock(lock.unlock(diamond) - 2);
            data.edit().putString("diamond", diamond).apply();
            // Adds 3600 seconds to whatever mower time remains.
            data.edit().putString("peopletimesec", lock.lock(lock.unlock(data.getString("peopletimesec", "8904")) + 3600)).apply();

            //send diamond count to the server
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference ref = database.getReference("user");
            DatabaseReference userRef;
            // The user node is keyed by the stored user id, with -1 when none is stored; the
            // server receives the plain number, not the stored string.
            userRef = ref.child("" + data.getInt("userid", -1));
            userRef.child("diamond").setValue(lock.unlock(diamond));

            ((MainActivity)getActivity()).reloaddata();
        }
    }
}
