/*
 * Shows a leaderboard of up to 100 players read from a Firebase Realtime Database and lets the
 * player pay one diamond to enter it. check() reads the server timestamp, marks this user in
 * user/online, takes a snapshot of that online map, then attaches a child listener that fills
 * three parallel arrays slot by slot and hands them to CustomListAdapter through show(). change()
 * picks the next ordering key in search and reruns check(); a long press first swaps fromRef
 * between the ranking and user nodes. log() spends a diamond, writes this player's scores under
 * ranking and starts the first activity. The stopped and nomove flags control whether incoming
 * children reach the arrays and the list.
 */
package com.beltelix.android.grassleft;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.Arrays;

public class RankingFragment extends Fragment{



    TextView showtext;
    ListView list;
    SharedPreferences data;
    /**
     * Player id read from preferences in onViewCreated, or -1 when none is stored; it is the key
     * used under both ranking and user.
     */
    int userid = -1;
    /**
     * Next array slot to fill; check() resets it to 0 and it advances once per child the query
     * delivers, so it can grow past 99.
     */
    int rank = 0;
    /**
     * names, grasses and onlineimages are parallel: slot i of each describes the same player, and
     * the size 100 matches the query limit.
     */
    String[] names = new String[100];
    long[] grasses = new long[100];
    int[] onlineimages = new int[100];
    int language;
    String kpsgrass;
    /**
     * Set to true by log() and never cleared here, so once a rank-in is paid for, the live
     * listener stops writing into the arrays.
     */
    Boolean nomove = false;
    FirebaseDatabase rankdatabase = FirebaseDatabase.getInstance();
    DatabaseReference rankRef = rankdatabase.getReference("ranking");
    FirebaseDatabase userdatabase = FirebaseDatabase.getInstance();
    DatabaseReference userRef = userdatabase.getReference("user");
    /**
     * Node the leaderboard query reads: rankRef normally, userRef after a long press on bchange.
     */
    DatabaseReference fromRef = rankdatabase.getReference("ranking");
    private lock lock = new lock();
    String diamond = "8904";
    String name = "unknown";
    Boolean onlineshow = false;
    /**
     * Child key the query orders by and the list shows: grass or kpsgrass for the ranking node,
     * timestamp or allday for the user node.
     */
    String search = "grass";
    TextView logtext;
    /**
     * Copy of user/online taken just before the query is attached; a player counts as online when
     * their key has a string value there.
     */
    DataSnapshot onlinedataSnapshot;
    /**
     * True between onStop and onStart; children keep arriving, but show() is skipped.
     */
    Boolean stopped = false;
    /**
     * Server time in milliseconds, read by check() and used to turn each stored timestamp into
     * elapsed time.
     */
    long nowtimestamp;
    /**
     * Kept together with rankListener so that this exact query instance can be unsubscribed later.
     */
    Query rankQuery;
    ChildEventListener rankListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_ranking, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        data = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // language 0 selects Japanese text and 1 selects English; any other value leaves the
        // layout's default text.
        language = data.getInt("language",0);
        name = data.getString("name" , "unknown");
        diamond = data.getString("diamond","8904");
        showtext = (TextView)view.findViewById(R.id.showtext);
        logtext = (TextView)view.findViewById(R.id.logtext);
        list = (ListView)view.findViewById(R.id.list);
        kpsgrass = data.getString("kpsgrass" , "8904");
        userid = data.getInt("userid", -1);
        if (language == 0) {
            showtext.setText("所持草数ランキング");
        } else if (language == 1) {
            showtext.setText("Grass Ranking");
            logtext.setText("Rank in!(Need 1 diamond)");
        }

        // Loads the default list, ordered by grass from the ranking node, as soon as the views
        // exist.
        check();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list is shown in reverse order of the arrays
                if (language == 0){
                    // Position 0 maps to slot 99 and the last position maps to slot 0.
                    toast(names[99 - position] + "さんが" + grasses[99 - position] + "本");
                } else if (language == 1) {
                    toast(names[99 - position] + " have " + grasses[99 - position] + "grasses." );
                }


            }
        });

        view.findViewById(R.id.logtext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log();
            }
        });

        view.findViewById(R.id.bchange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                change();
            }
        });

        view.findViewById(R.id.bchange).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press flips between the ranking node and the user node, then lets
                // change() pick a key that suits the new node.
                if (onlineshow) {
                    onlineshow = false;
                    fromRef = rankRef;
                } else {
                    onlineshow = true;
                    fromRef = userRef;
                }
                change();
                return true;
            }
        });

        FirebaseDatabase timeref = FirebaseDatabase.getInstance();
        DatabaseReference timestampref = timeref.getReference("timestamp");
        // Stores the server's current time at the shared timestamp node, which check() reads back
        // as nowtimestamp.
        timestampref.setValue(ServerValue.TIMESTAMP);
    }

    private void log(){
        diamond = data.getString("diamond","8904");
        // lock.unlock turns the stored diamond string into a number; nothing is spent unless that
        // number is above 0.
        if (lock.unlock(diamond) > 0){
            // Raised before any write, so the running child listener stops filling the arrays from
            // here on.
            nomove = true;
            // Example: if unlock yields 3, the string for 2 is saved locally, and 2 is written to
            // user/<userid>/diamond.
            diamond = lock.lock(lock.unlock(diamond) - 1);
            data.edit().putString("diamond" , diamond).apply();
            ((MainActivity) getActivity()).reloaddata();
            userRef.child(userid + "").child("diamond").setValue(lock.unlock(diamond));
            rankRef.child(userid + "").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Concatenating a missing value with an empty string gives the text null, so
                    // this branch creates a new entry with every field.
                    if ((dataSnapshot.child("name").getValue(String.class) + "").equals("null")){
                        rankRef.child(userid + "").child("name").setValue(name + "");
                        rankRef.child(userid + "").child("grass").setValue(lock.unlock(data.getString("grass" , "8904")));
                        rankRef.child(userid + "").child("kpsgrass").setValue(lock.unlock(kpsgrass));
                        rankRef.child(userid + "").child("userid").setValue(userid);
                    } else {
                        rankRef.child(userid + "").child("name").setValue(name + "");
                        // An existing entry keeps its higher grass and kpsgrass; a local value
                        // equal to or above the stored one overwrites it.
                        if (dataSnapshot.child("grass").getValue(long.class) <= lock.unlock(data.getString("grass" , "8904"))){
                            rankRef.child(userid + "").child("grass").setValue(lock.unlock(data.getString("grass" , "8904")));
                        }
                        if (dataSnapshot.child("kpsgrass").getValue(long.class) <= lock.unlock(kpsgrass)) {
                            rankRef.child(userid + "").child("kpsgrass").setValue(lock.unlock(kpsgrass));
                        }
                    }
                    // Runs only after the single read returns; a cancelled read shows no message
                    // and starts nothing.
                    reload();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } else {
            if (language == 0) {
                toast("ダイヤモンドが足りません。");
            } else if (language == 1){
                toast("You don`t have enough diamonds!");
            }
        }
    }

    private void reload(){
        if (language == 0) {
            toast("登録できました。再起動します。");
        } else if (language == 1){
            toast("Ranked In! Rebooting...");
        }
        // The intent targets first, and the fragment's own startActivity launches it.
        startActivity(new Intent(getActivity().getApplicationContext() , first.class));

    }

    /**
     * Rebuilds the list from scratch in three nested asynchronous steps: read the server time,
     * then mark this user online and read the online map, then subscribe to the top 100 children
     * of fromRef ordered by search. Each step starts only inside the previous step's callback, so
     * nowtimestamp and onlinedataSnapshot are set before any child is handled.
     */
    private void check(){
        FirebaseDatabase timeref = FirebaseDatabase.getInstance();
        DatabaseReference timestampref = timeref.getReference("timestamp");
        timestampref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                nowtimestamp = dataSnapshot.getValue(long.class);
                userRef.child("online").child(data.getInt("userid", -1) + "").setValue(name);
                userRef.child("online").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot onlineDataSnapshot) {
                        onlinedataSnapshot = onlineDataSnapshot;
                        // Clearing all three arrays and rank keeps stale rows from a previous key
                        // or node out of the new list.
                        Arrays.fill(onlineimages, R.drawable.star);
                        Arrays.fill(names, null);
                        Arrays.fill(grasses, 0);
                        rank = 0;
                        if (rankListener != null) {
                            // Drops the previous subscription so that an older query cannot keep
                            // writing into the cleared arrays.
                            rankQuery.removeEventListener(rankListener);
                        }
                        // The database delivers these children in ascending order of the key, so
                        // slot 0 gets the lowest of the top 100 and slot 99 gets the highest.
                        rankQuery = fromRef.orderByChild(search).limitToLast(100);
                        rankListener = rankQuery.addChildEventListener(new ChildEventListener() {
                            @Override
                            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                                // rank <= 99 keeps writes inside the arrays; nomove freezes them
                                // once log() has begun.
                                if (rank <= 99 && nomove == false){
                                    if ((dataSnapshot.child("name").getValue(String.class) + "").equals("null")) {
                                        // Entries without a name are skipped; the slot is reused by the next child
                                        rank--;
                                    } else {
                                        // unknown is the preference default for name and is shown
                                        // as a localized placeholder; for any other language value
                                        // the slot stays null.
                                        if ((dataSnapshot.child("name").getValue(String.class) + "").equals("unknown")) {
                                            if (language == 0) {
                                                names[rank] = "名前未登録";
                                            } else if (language == 1){
                                                names[rank] = "Guest";
                                            }
                                        } else {
                                            names[rank] = dataSnapshot.child("name").getValue(String.class);
                                        }
                                        if (search.equals("grass")) {
                                            grasses[rank] = dataSnapshot.child("grass").getValue(long.class);
                                        } else if (search.equals("kpsgrass")) {
                                            grasses[rank] = dataSnapshot.child("kpsgrass").getValue(long.class);
                                        } else if (search.equals("timestamp")) {
                                            try {
                                                // Elapsed milliseconds since the player's last
                                                // timestamp write; any exception from the read
                                                // leaves 0 in the slot.
                                                grasses[rank] = nowtimestamp - dataSnapshot.child("timestamp").getValue(long.class);
                                            } catch (Exception e) {
                                                grasses[rank] = 0;
                                            }
                                        } else if (search.equals("allday")) {
                                            try {
                                                grasses[rank] = dataSnapshot.child("allday").getValue(long.class);
                                            } catch (Exception e) {
                                                grasses[rank] = 0;
                                            }
                                        }
                                        // Example: a nowtimestamp of 1,000,000 and a stored
                                        // 300,000 give 700,000, which is at least 600,000, so that
                                        // online player is removed from user/online and keeps the
                                        // star icon; a smaller gap gets the online icon. Outside
                                        // the timestamp key, every online player gets the icon.
                                        if ( !(onlinedataSnapshot.child("" + dataSnapshot.getKey()).getValue(String.class) + "").equals("null") && grasses[rank] >= 600000 && search.equals("timestamp")){
                                            userRef.child("online").child(dataSnapshot.getKey() + "").setValue(null);
                                        } else if (! (onlinedataSnapshot.child("" + dataSnapshot.getKey()).getValue(String.class) + "").equals("null")) {
                                            onlineimages[rank] = R.drawable.ic_online;
                                        }
                                    }
                                    if (stopped == false) {
                                        // show() rebuilds the adapter after every child, so the
                                        // list grows as children arrive.
                                        show();
                                    }
                                }
                                // Runs for every child, even past slot 99 or while nomove is set,
                                // so a skipped nameless child leaves rank unchanged overall.
                                rank++;
                            }

                            @Override
                            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                            }

                            @Override
                            public void onChildRemoved(DataSnapshot dataSnapshot) {

                            }

                            @Override
                            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Refreshes the shared server timestamp and this user's own timestamp, then advances search
     * within the current mode and reloads. In ranking mode grass and kpsgrass alternate; in online
     * mode allday and timestamp alternate, and a key left over from the other mode maps across.
     * Example: starting from grass, a long press gives allday, a click then gives timestamp, and
     * another long press gives kpsgrass.
     */
    private void change(){
        FirebaseDatabase timeref = FirebaseDatabase.getInstance();
        DatabaseReference timestampref = timeref.getReference("timestamp");
        timestampref.setValue(ServerValue.TIMESTAMP);
        // This value is what the online ranking subtracts from nowtimestamp to measure elapsed
        // time.
        userRef.child(data.getInt("userid" , -1) + "").child("timestamp").setValue(ServerValue.TIMESTAMP);
        if (onlineshow) {
            if (search.equals("kpsgrass") ||search.equals("allday")  ) {
                search = "timestamp";
                // The Japanese title is set first and replaced when language is 1.
                showtext.setText("オンラインランキング");
                if (language == 1){
                    showtext.setText("Online Ranking");
                }
            } else if (search.equals("grass") || search.equals("timestamp")){
                search = "allday";
                showtext.setText("ログイン日数ランキング");
                if (language == 1){
                    showtext.setText("Login Ranking");
                }
            }
        } else {
            if (search.equals("kpsgrass") ||search.equals("allday")  ) {
                search = "grass";
                showtext.setText("所持草数ランキング");
                if (language == 1){
                    showtext.setText("Grass Ranking");
                }
            } else if (search.equals("grass") || search.equals("timestamp")){
                search = "kpsgrass";
                showtext.setText("生産効率ランキング");
                if (language == 1){
                    showtext.setText("GPS Ranking");
                }
            }
        }
        check();
    }

    private void show(){
        // Maps search to the code the adapter receives: grass 0, kpsgrass 1, timestamp 2, allday
        // 3; an unrecognised key stays 0.
        int whatmessage = 0;
        if (search.equals("kpsgrass")) {
            whatmessage = 1;
        } else if (search.equals("grass")){
            whatmessage = 0;
        } else if (search.equals("allday")){
            whatmessage = 3;
        } else if (search.equals("timestamp")){
            whatmessage = 2;
        }
        // A new adapter is built over the shared arrays on each call.
        CustomListAdapter adapter = new CustomListAdapter(getActivity(), names, grasses, onlineimages, whatmessage, language,false , null);
        list.setAdapter(adapter);
    }

    /**
     * Static, so one toast is shared by every instance; cancelling the old one makes each new
     * message replace it instead of waiting behind it.
     */
    private static Toast t;
    public void toast(String s){
        if (t != null) t.cancel();
        t = Toast.makeText(getActivity().getApplicationContext(), s, Toast.LENGTH_SHORT);
        t.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only show() is gated by this flag; the listener itself stays attached until
        // onDestroyView.
        stopped = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener outlives onStop, so it is removed here to stop its callbacks from reaching
        // the destroyed list view.
        if (rankListener != null) {
            rankQuery.removeEventListener(rankListener);
        }
    }
}
