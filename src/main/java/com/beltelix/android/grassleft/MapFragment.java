/*
 * Runs a shared map on which up to fifty players move icons, and turns each player's own movement
 * time into grass. Positions are stored in the Firebase node "map" as percentages (0 to 100) of
 * the layout's width and height. Slots "0" to "49" hold players, and slot "-1" holds a single
 * pickup item. "mapusers" records which user id claimed each slot. onResume waits for the layout
 * to be measured, reads the map once in getdata, claims a slot through makeown, and then follows
 * changes with a child listener. A 10-second timer runs gettime, which checks maintenance, the
 * client version and the event windows that drive item respawns. onPause removes this client's
 * slot and tears everything down.
 */
package com.beltelix.android.grassleft;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every Firebase callback, Handler post and checkHandler post runs on the main thread, so these
 * fields are shared state with no locking between them.
 */
public class MapFragment extends Fragment {
    /**
     * Default shared preferences, assigned in onViewCreated. They hold userid, name, grass,
     * kpsgrass, diamond, fevertime, language and version.
     */
    SharedPreferences data;
    FirebaseDatabase database= FirebaseDatabase.getInstance();

    /**
     * Set while this client's own move is in progress, so moveown ignores further taps until it
     * clears. It clears no sooner than 500 ms after the move started.
     */
    Boolean mownmoving=false;
    /**
     * This client's committed position in percent; 50,50 is the centre of the layout, where every
     * slot starts.
     */
    int nowcoordinatex=50;
    int nowcoordinatey=50;
    /**
     * unlock turns a stored preference string into a number and lock turns a number back into the
     * string that gets stored; every counter change goes through this pair.
     */
    private lock lock=new lock();
    /**
     * Static, so a new toast cancels the one still on screen even when it came from an earlier
     * instance of this fragment.
     */
    private static Toast t;

    /**
     * Milliseconds of own movement not yet paid out as grass. It is capped at 10000 before each
     * payout.
     */
    int grassduration;
    /**
     * Set by deleteown in onPause. After that, makeuser, setuser, moveuser and spawnitem change no
     * views.
     */
    Boolean stopped=false;
    /**
     * Stays true until 5600 ms after the first getdata snapshot; moveown refuses moves until then.
     */
    Boolean firstloading=true;

    /**
     * Each player slot holds userid, name, moving, coordinateX/Y (the current position) and
     * McoordinateX/Y (the move target). Slot "-1" holds took, tookuserid, available, kind and
     * coordinates for the item.
     */
    DatabaseReference mapRef = database.getReference("map");
    /**
     * Maps a slot index to the user id that claimed it; makeown compares it against the local
     * userid.
     */
    DatabaseReference mapusersRef=database.getReference("mapusers");
    /**
     * Becomes true once getdata has picked a slot for this client during its scan.
     */
    Boolean mapfirstset=false;
    /**
     * A slot index from 0 to 49, not the account's user id.
     */
    int mownuserid;
    ImageButton imageButton2;

    FrameLayout spawnlayout;
    /**
     * spawnlayoutBottom starts at 0 because getdataoflayout treats a positive bottom as the sign
     * that the layout has been measured.
     */
    int spawnlayoutTop,spawnlayoutBottom=0,spawnlayoutLeft,spawnlayoutRight;
    /**
     * Each of these parallel arrays is indexed by slot. musermade records whether the views exist,
     * and museronline whether the slot is currently shown.
     */
    Boolean [] musermade=new Boolean[50];
    Boolean [] museronline=new Boolean[50];
    ImageView [] muser=new ImageView[50];
    TextView [] musertext=new TextView[50];
    int [] museruserid=new int[50];
    String [] musername=new String[50];
    /**
     * Makes sure the target pin view is created and added only once, however many times getdata
     * runs.
     */
    Boolean madeaim=false;
    ImageView myaim;
    FrameLayout.LayoutParams layoutParams;
    /**
     * One tenth of the layout's shorter side. All icons are square, and the label and pin offsets
     * use imageWidth.
     */
    int imageWidth,imageHeight;
    /**
     * sizeofh is the layout height and sizeofv the width, in pixels. Percent x is scaled by
     * sizeofv and percent y by sizeofh.
     */
    int sizeofh,sizeofv;
    /**
     * Fires every 10 s to refresh the event state. It is cancelled in onPause and before each
     * reschedule.
     */
    Timer checkTimer;
    Handler checkHandler;

    /**
     * Whether this client currently treats the item as present on the map. It is set by spawn
     * paths and cleared when the item is taken.
     */
    Boolean item=false;
    Boolean itemimagemade=false;
    ImageView itemimage;
    /**
     * Item position in percent, plus its kind: 0 and 1 pick the image, the name in the toast and
     * the reward.
     */
    int itemcoordinatex,itemcoordinatey,itemkind;
    /**
     * The pending delayed respawn from makeitem, kept so item updates can cancel it.
     */
    Runnable makeitemRunnable;
    Handler makeitemHandler;

    /**
     * Event text inserted into the help dialog. It keeps this loading text until gettime first
     * rebuilds it.
     */
    String dialogstring="読み込み中";
    private TranslateAnimation translateAnimation;
    String eventkind;
    /**
     * Base respawn delay in ms, and the item kind to write on respawn. Both come from the active
     * event's config in gettime.
     */
    int itemduration;
    int eventitemkind;
    String regularstring,specialstring;
    Boolean nowevent;
    /**
     * Kept so onPause can detach the listener from mapRef.
     */
    ChildEventListener mapListener;



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        data=PreferenceManager.getDefaultSharedPreferences(getActivity());
        spawnlayout=view.findViewById(R.id.spawnlayout);
        // A new Boolean[] holds nulls, and tests such as if(museronline[i]) would throw on
        // unboxing, so both flag arrays are filled with false first.
        Arrays.fill(musermade,false);
        Arrays.fill(museronline,false);
        imageButton2=view.findViewById(R.id.imageButton2);
        // The button only opens the help dialog, which shows the current dialogstring.
        imageButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogshow();
            }
        });
    }

    /**
     * Confirms or re-picks this client's slot. It reads mapusers, and if the entry for userid slot
     * matches the local userid, it resets that slot to a stationary position at the centre.
     * Otherwise another client holds the claim, so it scans map for the first slot without a
     * userid, claims it and recurses. For example, if slot 3 was taken by someone else in the
     * meantime and slot 5 is free, it writes mapusers/5 and calls makeown(5).
     */
    private void makeown(final int userid){
        mownuserid=userid;
        mapusersRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(data.getInt("userid",-1)==(dataSnapshot.child(""+mownuserid).getValue(int.class))){
                    // Resets the local position too, so the distance of the next move is measured
                    // from the centre.
                    nowcoordinatex=50;
                    nowcoordinatey=50;
                    // moving is written false with the current and target coordinates equal, so
                    // other clients' onChildChanged takes the setuser branch and places the icon
                    // without animating it.
                    mapRef.child(""+mownuserid).child("moving").setValue(false);
                    mapRef.child(""+mownuserid).child("coordinateX").setValue(50);
                    mapRef.child(""+mownuserid).child("coordinateY").setValue(50);
                    mapRef.child(""+mownuserid).child("McoordinateX").setValue(50);
                    mapRef.child(""+mownuserid).child("McoordinateY").setValue(50);
                    mapRef.child(""+mownuserid).child("name").setValue(data.getString("name","Guest"));
                    mapRef.child(""+mownuserid).child("userid").setValue(data.getInt("userid",-1));
                }else{
                    mapRef.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // If all fifty slots have a userid, the loop reaches i==49 without a
                            // break and hands over to the activity's kusa(null).
                            for(int i=0;i<50;i++){
                                // getValue returns null for an absent child, and string
                                // concatenation turns null into "null", so this test finds an
                                // empty slot.
                                if((""+dataSnapshot.child(""+i).child("userid").getValue(int.class)).equals("null")){
                                    mapusersRef.child(""+i).setValue(data.getInt("userid",-1));
                                    makeown(i);
                                    break;
                                }else if(i==49){
                                    ((MainActivity)getActivity()).kusa(null);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    public void moveown(int sx,int sy){
        // Taps during a move are dropped silently; taps during first loading show the wait message
        // instead.
        if(mownmoving||firstloading){
            if(firstloading){
                toast("マップ生成中のため移動できません(これには五秒ほどかかります)");
            }
        }else{
            mownmoving=true;
            // Places the pin with the same offsets setuser uses (half a width left, one and a half
            // widths up), so the pin sits where the icon will stop.
            myaim.setTranslationX(sx-imageWidth/2);
            myaim.setTranslationY(sy-(imageWidth+imageWidth/2));
            // Converts the tap from pixels to percent with integer division, which truncates: a
            // tap at x=755 on a 1000-pixel-wide layout gives 75.
            final int tocoordinatex=sx*100/sizeofv;
            final int tocoordinatey=sy*100/sizeofh;
            // moving and the target are written first. Every client's listener, this one included,
            // then animates the icon through moveuser, and for this client moveuser also checks
            // whether the path picks up the item.
            mapRef.child(""+mownuserid).child("moving").setValue(true);
            mapRef.child(""+mownuserid).child("McoordinateX").setValue(tocoordinatex);
            mapRef.child(""+mownuserid).child("McoordinateY").setValue(tocoordinatey);
            myaim.setVisibility(View.VISIBLE);

            // x and y are the absolute differences, so the direction of travel does not affect the
            // distance.
            int x,y;
            double l;
            if(nowcoordinatex>tocoordinatex){
                x=nowcoordinatex-tocoordinatex;
            }else{
                x=tocoordinatex-nowcoordinatex;
            }
            if(nowcoordinatey>tocoordinatey){
                y=nowcoordinatey-tocoordinatey;
            }else{
                y=tocoordinatey-nowcoordinatey;
            }
            l=Math.sqrt(Math.pow(x,2)+Math.pow(y,2));
            Log.e("CALC","X:"+x+"Y:"+y+"L:"+l);
            // The cast applies to l before the multiply, so the speed is 25 percent units per
            // second (40 ms per whole unit). From 50,50 to 75,50: l=25, giving 1000 ms. From 50,50
            // to 55,55: l≈7.07, truncated to 7, giving 280 ms.
            final int movetime=(int)l*1000/25;
            // Movement time is added before the move finishes. The payout happens on arrival, in
            // the delayed runnable.
            grassduration+=movetime;
            // The delay matches the animation length other clients use, so the committed position
            // lands when their animations end.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Arrival: the target becomes the current position locally and in Firebase.
                    myaim.setVisibility(View.INVISIBLE);
                    nowcoordinatex=tocoordinatex;
                    nowcoordinatey=tocoordinatey;
                    // moving false is written before the coordinates. Other clients skip the
                    // moments when current and target differ, and place the icon only once both
                    // coordinates match the target.
                    mapRef.child(""+mownuserid).child("moving").setValue(false);
                    mapRef.child(""+mownuserid).child("coordinateX").setValue(tocoordinatex);
                    mapRef.child(""+mownuserid).child("coordinateY").setValue(tocoordinatey);
                    // Each full 2000 ms of movement pays one multiple of kpsgrass, up to five at a
                    // time. With 4700 ms it pays 2 and keeps 700. With 12300 ms the cap makes it
                    // 10000, so it pays 5 and keeps 0, and the excess is lost.
                    if(grassduration>=2000){
                        if(grassduration>=10000){
                            grassduration=10000;
                        }
                        final int grassseconds=(grassduration-grassduration%2000)/2000;
                        grassduration%=2000;
                        // The new grass total is the old total plus grassseconds times kpsgrass,
                        // both read through unlock and stored back through lock.
                        data.edit().putString("grass",
                                lock.lock(
                                        lock.unlock(data.getString("grass","8904"))+
                                        grassseconds*lock.unlock(
                                                data.getString("kpsgrass","8904")
                                        )
                                )
                        ).apply();
                        // The grass is already saved before this block, so if getActivity()
                        // returns null after detach, only the reload and the message are skipped
                        // and the exception is swallowed.
                        try {
                            final MainActivity activity=(MainActivity)getActivity();
                            activity.reloaddata();
                            // language 0 gets the Japanese message and 1 the English one; any
                            // other value shows nothing.
                            int language=data.getInt("language",0);
                            if(language==0){
                                snackbar("草を"+grassseconds*lock.unlock(data.getString("kpsgrass","8904"))+"本ゲット！");
                            }else if(language==1){
                                snackbar("You got "+grassseconds*lock.unlock(data.getString("kpsgrass","8904"))+
                                        " grasses!");
                            }
                        }catch (Exception e){

                        }
                    }
                    // A short move still blocks new moves for 500 ms in total. For example,
                    // movetime 200 waits another 300 ms before clearing mownmoving.
                    if(movetime<=500){
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mownmoving=false;
                            }
                        },(500-movetime));
                    }else{
                        mownmoving=false;
                    }
                }
            },movetime);
        }
    }

    /**
     * Sets stopped before deleting the slot, so callbacks already queued stop changing views.
     * Removing the slot fires onChildRemoved on other clients, which hides the icon there.
     */
    private void deleteown(){
        stopped=true;
        mapRef.child(""+mownuserid).setValue(null);
    }

    /**
     * Reads the whole map once, then claims a slot, draws every occupied slot, shows a live item,
     * starts the event check and attaches the change listener. Running again on a later onResume
     * reads the map afresh, but mapfirstset and madeaim keep their values.
     */
    private void getdata(){
        mapRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Scans slots in index order. Example: own userid left in slot 7 and slot 2 empty,
                // so slot 2 is claimed first and slot 7 is then deleted as a duplicate.
                for(int i=0;i<50;i++){
                    if((""+dataSnapshot.child(""+i).child("userid").getValue(int.class)).equals("null")){
                        // Only the first empty slot is claimed; later empty slots are skipped.
                        if(!mapfirstset){
                            mapfirstset=true;
                            mapusersRef.child(""+i).setValue(data.getInt("userid",-1));
                            makeown(i);
                            // The pin starts at the layout centre, hidden; moveown repositions and
                            // shows it.
                            if(!madeaim){
                                madeaim=true;
                                myaim=new ImageView(getActivity());
                                myaim.setImageResource(R.drawable.ic_online);
                                myaim.setLayoutParams(layoutParams);
                                spawnlayout.addView(myaim);
                                myaim.setTranslationX((spawnlayoutLeft+spawnlayoutRight)/2);
                                myaim.setTranslationY((spawnlayoutTop+spawnlayoutBottom)/2);
                                myaim.setVisibility(View.INVISIBLE);
                            }
                        }
                    }else{
                        // A slot already carrying the local userid is reused if no slot is claimed
                        // yet; any further copies are deleted.
                        if(dataSnapshot.child(""+i).child("userid").getValue(int.class)==data.getInt("userid",-1)){
                            if(mapfirstset){
                                mapRef.child(""+i).setValue(null);
                            }else{
                                mapfirstset=true;
                                mapusersRef.child(""+i).setValue(data.getInt("userid",-1));
                                makeown(i);
                                if(!madeaim){
                                    madeaim=true;
                                    myaim=new ImageView(getActivity());
                                    myaim.setImageResource(R.drawable.ic_online);
                                    myaim.setLayoutParams(layoutParams);
                                    spawnlayout.addView(myaim);
                                    myaim.setTranslationX((spawnlayoutLeft+spawnlayoutRight)/2);
                                    myaim.setTranslationY((spawnlayoutTop+spawnlayoutBottom)/2);
                                    myaim.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                        // Every occupied slot is recorded and drawn, this client's own slot
                        // included.
                        museruserid[i]=dataSnapshot.child(""+i).child("userid").getValue(int.class);
                        musername[i]=dataSnapshot.child(""+i).child("name").getValue(String.class);
                        makeuser(i,dataSnapshot.child(""+i).child("coordinateX").getValue(int.class),
                                dataSnapshot.child(""+i).child("coordinateY").getValue(int.class));
                        // If slot 49 were empty it would have been claimed above, so reaching it
                        // occupied with nothing claimed means every slot is full.
                        if(mapfirstset==false&&i==49){
                            ((MainActivity)getActivity()).kusa(null);
                        }
                    }
                }
                // The item is shown only if it is available and not yet taken.
                if(!dataSnapshot.child("-1").child("took").getValue(Boolean.class)&&
                        dataSnapshot.child("-1").child("available").getValue(Boolean.class)){
                    itemcoordinatex=dataSnapshot.child("-1").child("coordinateX").getValue(int.class);
                    itemcoordinatey=dataSnapshot.child("-1").child("coordinateY").getValue(int.class);
                    itemkind=dataSnapshot.child("-1").child("kind").getValue(int.class);
                    item=true;
                    spawnitem();
                }
                FirebaseDatabase database=FirebaseDatabase.getInstance();
                DatabaseReference event=database.getReference("mapevent").child("timestamp");
                // Writes the server time into mapevent/timestamp, so that gettime, reading
                // mapevent a second later, compares event windows against that stamp.
                event.setValue(ServerValue.TIMESTAMP);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gettime();
                    }
                },1000);
                // Moves are allowed 5600 ms after the snapshot, giving gettime and the listener
                // time to settle first.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        firstloading=false;
                    }
                },7000-1400);
                // The listener is attached only after the snapshot has been drawn. onChildAdded is
                // ignored, so a slot another client creates is first drawn by onChildChanged, when
                // one of its later field writes arrives while museronline is false.
                getchangeofdata();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void getchangeofdata(){
        // Every field write to a slot arrives as its own onChildChanged, so each branch below must
        // cope with half-updated slots.
        mapListener=mapRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                return;
            }
            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // The item slot, key "-1", is handled apart from the player slots.
                if(dataSnapshot.getKey().equals("-1")){
                    // Taken item: any pending respawn is cancelled, since the item is live.
                    // makeitemHandler stays null until makeitem first schedules one, and the
                    // resulting exception is swallowed.
                    if(dataSnapshot.child("took").getValue(Boolean.class)&&item&&
                            dataSnapshot.child("available").getValue(Boolean.class)){
                        try{
                            makeitemHandler.removeCallbacks(makeitemRunnable);
                        }catch (Exception e){

                        }
                        // gotitem writes took before tookuserid, so the first change can still
                        // carry the -1 set at respawn. Only the later change, carrying the real
                        // user id, hides the item.
                        if(dataSnapshot.child("tookuserid").getValue(int.class)!=-1){
                            item=false;
                            deleteitem(dataSnapshot.child("tookuserid").getValue(int.class));
                        }
                    }else{
                        // Any other available state is a fresh or moved item: the pending respawn
                        // is cancelled and the item is drawn at the new spot.
                        if(dataSnapshot.child("available").getValue(Boolean.class)){
                            try{
                                makeitemHandler.removeCallbacks(makeitemRunnable);
                            }catch (Exception e){

                            }
                            itemcoordinatex=dataSnapshot.child("coordinateX").getValue(int.class);
                            itemcoordinatey=dataSnapshot.child("coordinateY").getValue(int.class);
                            itemkind=dataSnapshot.child("kind").getValue(int.class);
                            item=true;
                            spawnitem();
                        }
                    }
                }else{
                    Log.e("LOGLG",dataSnapshot.getKey()+"//"+dataSnapshot.child("name").getValue(String.class));
                    // Slots without a userid, such as one still being written or just cleared, are
                    // ignored.
                    if(!(""+dataSnapshot.child("userid").getValue(int.class)).equals("null")){
                        // slotindex rejects keys outside 0..49, so the arrays below are never
                        // indexed out of range.
                        final int muserid=slotindex(dataSnapshot.getKey());
                        if(muserid<0){
                            return;
                        }
                        // Shown slots either animate or snap into place. Slots not yet shown are
                        // created from this snapshot.
                        if(museronline[muserid]){
                            if(dataSnapshot.child("moving").getValue(Boolean.class)){
                                moveuser(muserid,dataSnapshot.child("coordinateX").getValue(int.class),
                                        dataSnapshot.child("coordinateY").getValue(int.class),
                                        dataSnapshot.child("McoordinateX").getValue(int.class),
                                        dataSnapshot.child("McoordinateY").getValue(int.class));
                            }else{
                                // A stopped slot is placed only once its current position equals
                                // its target. This skips the moment between the write of
                                // moving=false and the coordinate writes that follow it.
                                if(dataSnapshot.child("coordinateX").getValue(int.class)==dataSnapshot.child("McoordinateX").getValue(int.class)&&dataSnapshot.child("coordinateY").getValue(int.class)==dataSnapshot.child("McoordinateY").getValue(int.class)){
                                    setuser(muserid,dataSnapshot.child("coordinateX").getValue(int.class),
                                            dataSnapshot.child("coordinateY").getValue(int.class));
                                }
                            }
                        }else{
                            museruserid[muserid]=dataSnapshot.child("userid").getValue(int.class);
                            musername[muserid]=dataSnapshot.child("name").getValue(String.class);
                            makeuser(muserid,dataSnapshot.child("coordinateX").getValue(int.class),
                                    dataSnapshot.child("coordinateY").getValue(int.class));
                        }
                    }
                }
            }
            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                // Removal hides the icon and label but keeps the views, so makeuser can reuse
                // them.
                int muserid=slotindex(dataSnapshot.getKey());
                if(muserid>=0){
                    deleteuser(muserid);
                }
                Log.e("LOGLGdd",""+dataSnapshot.getKey());
            }
            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                return;
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {}
        });
    }

    /**
     * Parses a map key into a player slot index, or returns -1. For example, "12" gives 12, while
     * "-1" (the item) and "abc" both give -1.
     */
    private int slotindex(String key){
        try{
            int i=Integer.parseInt(key);
            if(i>=0&&i<museronline.length){
                return i;
            }
        }catch (NumberFormatException e){

        }
        // Also reached for numbers outside the array range, such as "50".
        return -1;
    }

    /**
     * Before the first layout pass, getBottom() is 0, so the method re-posts itself every 100 ms
     * until the layout has a size. It then computes the sizes, loads the map and starts the
     * 10-second event timer.
     */
    private void getdataoflayout(){
        try{
            spawnlayoutTop=spawnlayout.getTop();
            spawnlayoutBottom=spawnlayout.getBottom();
            spawnlayoutLeft=spawnlayout.getLeft();
            spawnlayoutRight=spawnlayout.getRight();
            Log.e("DATA",spawnlayoutTop+"/"+spawnlayoutBottom+"/"+spawnlayoutLeft+"/"+spawnlayoutRight);
        }catch (Exception e){

        }
        if(spawnlayoutBottom>0){
            sizeofh=spawnlayoutBottom-spawnlayoutTop;
            sizeofv=spawnlayoutRight-spawnlayoutLeft;
            // Icons are sized from the shorter side. For example, a 1080×1500 layout gives
            // imageWidth 108.
            if(sizeofv<sizeofh){
                imageWidth=sizeofv/10;
                imageHeight=sizeofv/10;
            }else{
                imageWidth=sizeofh/10;
                imageHeight=sizeofh/10;
            }
            layoutParams=new FrameLayout.LayoutParams(imageWidth,imageHeight);

            // getdata relies on layoutParams and the layout bounds set just above, so it must come
            // after them.
            getdata();

            // The first call has no timer yet; the resulting exception is swallowed.
            try{
                checkTimer.cancel();
            }catch (Exception e){

            }
            // The Handler is made on the main thread, so the Timer's background thread posts the
            // Firebase work back there.
            checkHandler =new Handler();
            checkTimer=new Timer(false);
            // Runs at once and then every 10000 ms: it stamps the server time, then calls gettime
            // a second later. Together with the stamp in getdata, the check therefore runs twice
            // at startup.
            checkTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            FirebaseDatabase database=FirebaseDatabase.getInstance();
                            DatabaseReference event=database.getReference("mapevent").child("timestamp");
                            event.setValue(ServerValue.TIMESTAMP);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    gettime();
                                }
                            },1000);
                        }
                    });
                }
            }, 0, 10000);

        }else{
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getdataoflayout();
                }
            },100);
        }
    }

    /**
     * Builds the help text around dialogstring, so it shows whatever event text gettime last
     * produced.
     */
    private void dialogshow(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("共有草刈り場(仮)");
        builder.setMessage(
                "☆ここはどんなところ？\n" +
                        "ここでは現在オンラインのユーザーと一緒に草を刈ることができます。\n自分のアイコンを移動させて草を刈りましょう！\n二秒間草を刈ることで現在の生産効率の「一秒間分」の草がもらえます。\n" +
                        "☆移動方法\n"+
                        "誰もいない草原だけのスペースをタップしてみてください。\nすると緑の「目標地点」を示すピンがさされます。\nそこに向かって自分のアイコンが移動し、草を刈っていきます。\n" +
                        "☆"+dialogstring+
                        "\n【イベントの詳細】公式ツイッターを確認！\n" +
                        "※注意\n" +
                        "・このシステムで不具合が生じた場合、お手数をおかけしますが「設定」の「不具合報告」にて報告をお願いします。" +
                        "");
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton){
                        dialog.dismiss();
                    }
                });
        // Not cancelable, so only the OK button closes it.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        getdataoflayout();
    }

    @Override
    public void onPause() {
        super.onPause();
        deleteown();
        if(mapListener!=null){
            mapRef.removeEventListener(mapListener);
        }
        try{
            checkTimer.cancel();
        }catch (Exception e){

        }
        // Removing itself means this instance is not shown again after a pause.
        getFragmentManager().beginTransaction().remove(MapFragment.this).commit();
    }

    /**
     * Shows a slot's icon and name label. The views are created and added once per slot, and later
     * calls reuse them. Both start at the layout centre before setuser moves them to the real
     * position.
     */
    private void makeuser(final int muserid, final int sx, final int sy){
        if(!stopped) {
            museronline[muserid] = true;
            // Existing views are re-shown, since deleteuser only hides them.
            if (musermade[muserid]) {
                muser[muserid].setVisibility(View.VISIBLE);
                muser[muserid].setTranslationX((spawnlayoutLeft + spawnlayoutRight) / 2);
                muser[muserid].setTranslationY((spawnlayoutTop + spawnlayoutBottom) / 2);
                musertext[muserid].setVisibility(View.VISIBLE);
                // The label is shifted left by half the amount it is wider than the icon, so the
                // two share a centre. A 200-pixel label under a 100-pixel icon shifts left by 50.
                musertext[muserid].setTranslationX((spawnlayoutLeft + spawnlayoutRight) / 2 -
                        (musertext[muserid].getRight() - musertext[muserid].getLeft() - imageWidth) / 2);
                musertext[muserid].setTranslationY((spawnlayoutTop + spawnlayoutBottom) / 2 + imageWidth);
            } else {
                // Set before the views exist, so the slot counts as made even if construction
                // throws.
                musermade[muserid] = true;
                try {
                    muser[muserid] = new ImageView(getActivity());
                    musertext[muserid] = new TextView(getActivity());
                } catch (Exception e) {

                }
                // The name comes from musername, so callers fill it before calling makeuser.
                musertext[muserid].setText(musername[muserid]);
                FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                musertext[muserid].setLayoutParams(layoutParams2);
                spawnlayout.addView(musertext[muserid]);

                muser[muserid].setImageResource(R.drawable.people);
                muser[muserid].setLayoutParams(layoutParams);
                spawnlayout.addView(muser[muserid]);
                muser[muserid].setTranslationX((spawnlayoutLeft + spawnlayoutRight) / 2);
                muser[muserid].setTranslationY((spawnlayoutTop + spawnlayoutBottom) / 2);
                musertext[muserid].setTranslationX((spawnlayoutLeft + spawnlayoutRight) / 2 -
                        (musertext[muserid].getRight() - musertext[muserid].getLeft() - imageWidth) / 2);
                musertext[muserid].setTranslationY((spawnlayoutTop + spawnlayoutBottom) / 2 + imageWidth);
            }
            // Moves the new or re-shown views from the centre to the slot's actual position.
            setuser(muserid, sx, sy);
        }
    }

    /**
     * Places an icon at a percent position with no animation and brings its label back.
     */
    private void setuser(int muserid,int sx,int sy){
        if(!stopped) {
            Log.e("AA", sx + "/" + sizeofv);
            // The integer product is divided before conversion to float: sx=75 with sizeofv=1000
            // gives 750.
            float movingX = sx * sizeofv / 100;
            float movingY = sy * sizeofh / 100;
            try {
                // A finished moveuser animation with fillAfter still draws the view at its end
                // offset, so clearing it makes the translation below the only shift. Views not
                // created yet cause an exception, which is swallowed.
                muser[muserid].clearAnimation();
            } catch (Exception e) {

            }
            // The icon is centred horizontally on the point and raised one and a half icon widths;
            // moveown and spawnitem use the same offsets.
            movingX -= imageWidth / 2;
            movingY -= (imageWidth + imageWidth / 2);
            muser[muserid].setTranslationX(movingX);
            muser[muserid].setTranslationY(movingY);
            // The label is shown again, since moveuser hid it during the animation.
            musertext[muserid].setVisibility(View.VISIBLE);
            onlytosettext(muserid, movingX, movingY);
        }
    }

    // Retries until the label has been laid out and has a width
    private void onlytosettext(final int muserid, final float movingX, final float movingY){
        // The width is 0 right after addView, before the first layout pass. The method keeps
        // retrying every 100 ms with no limit.
        if(musertext[muserid].getRight()-musertext[muserid].getLeft()>0) {
            musertext[muserid].setTranslationX(movingX - (musertext[muserid].getRight()-musertext[muserid].getLeft()-imageWidth)/2);
            musertext[muserid].setTranslationY(movingY + imageWidth);
        }else{
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onlytosettext(muserid,movingX,movingY);
                }
            },100);
        }
    }

    /**
     * Animates a slot's icon from its current position to its target. The view's translation
     * already sits at the start, so the animation only needs the pixel difference. For this
     * client's own slot, it also works out whether and when the path passes the item.
     */
    private void moveuser(final int muserid, int startx, int starty, int endx, int endy){
        if(!stopped) {
            try {
                muser[muserid].clearAnimation();
            } catch (Exception e) {

            }
            float x, y;
            double l;
            if (startx > endx) {
                x = startx - endx;
            } else {
                x = endx - startx;
            }
            if (starty > endy) {
                y = starty - endy;
            } else {
                y = endy - starty;
            }
            l = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
            Log.e("CALC", "X:" + x + "Y:" + y + "L:" + l);
            // This uses the same speed as moveown, so the animation ends about when the mover's
            // client writes the arrival.
            final int movetime = (int) l * 1000 / 25;


            // Converts both ends to pixels the same way setuser does.
            float startxx = startx * sizeofv / 100;
            float endxx = endx * sizeofv / 100;
            float startxy = starty * sizeofh / 100;
            float endxy = endy * sizeofh / 100;


            // The same offsets are subtracted from both ends, so the differences used below are
            // the plain pixel differences.
            startxx -= imageWidth / 2;
            endxx -= imageWidth / 2;
            startxy -= (imageWidth / 2 + imageWidth);
            endxy -= (imageWidth + imageWidth / 2);

            // Values are ABSOLUTE pixel offsets from the view's current translation, starting at
            // 0.
            translateAnimation = new TranslateAnimation(
                    Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, endxx - startxx,
                    Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, endxy - startxy);

            translateAnimation.setDuration(movetime);
            translateAnimation.setRepeatCount(0);
            // fillAfter keeps the icon drawn at the end until the arrival update triggers setuser,
            // which clears the animation.
            translateAnimation.setFillAfter(true);
            // The label does not follow the animation, so it stays hidden until setuser places it
            // again.
            musertext[muserid].setVisibility(View.INVISIBLE);

            // Own movement: check whether the path passes within 3 units of the item
            if (muserid == mownuserid && item) {
                // The bounding box of the path is widened by 3 units on each side. From (10,20) to
                // (40,60), x ranges 7..43 and y ranges 17..63.
                int minx = startx - 3, maxx = endx + 3;
                if (startx > endx) {
                    minx = endx - 3;
                    maxx = startx + 3;
                }
                // The cheap box test runs first; the exact distance to the path is computed only
                // for items inside it.
                if (minx <= itemcoordinatex && itemcoordinatex <= maxx &&
                        Math.min(starty, endy) - 3 <= itemcoordinatey && itemcoordinatey <= Math.max(starty, endy) + 3) {
                    // A vertical path (or no movement at all) leaves l possibly 0. The distance is
                    // then just |dx|, and the arrival time comes from the vertical gap at 40 ms
                    // per unit.
                    if (startx == endx) {
                        int minuslength = itemcoordinatex - startx;
                        if (minuslength < 0) {
                            minuslength *= -1;
                        }
                        if (minuslength <= 3) {
                            int minusyy = itemcoordinatey - starty;
                            if (minusyy < 0) {
                                minusyy *= -1;
                            }
                            final int toitemtime = minusyy * 1000 / 25;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    gotitem();
                                }
                            }, toitemtime);
                        }
                    } else {
                        // Perpendicular distance from the item to the line through start and end,
                        // divided by the truncated length. For (0,0)→(30,40), where l=50, and an
                        // item at (15,22): 15·40 + 22·(−30) + 0 = −60, divided by 50 gives −1, so
                        // the distance is 1.
                        int distance = (itemcoordinatex * (endy - starty) + itemcoordinatey * (startx - endx) +
                                (endx * starty - endy * startx)) / (int) l;
                        if (distance < 0) {
                            distance *= -1;
                        }
                        Log.e("NUMBER", distance + "//");
                        if (distance <= 3) {
                            // The distance along the path to the closest point uses Pythagoras:
                            // the squared distance to the item minus the squared perpendicular. In
                            // the example, dx=−15 and dy=−22, so √(225+484−1)=26.6, truncated to
                            // 26, which is 1040 ms.
                            final int dx = startx - itemcoordinatex;
                            int dy = starty - itemcoordinatey;
                            final int toitemtime =
                                    (int) Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2) - Math.pow(distance, 2)) * 1000 / 25;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    gotitem();
                                }
                            }, toitemtime);
                        }
                    }
                }
            }
            // Started after any pickup timer is posted; both use the same 40 ms per unit.
            muser[muserid].startAnimation(translateAnimation);
        }
    }

    /**
     * Reads mapevent. During maintenance it hands over to the activity's gofirst. Otherwise it
     * checks the client version, formats both event windows for the dialog, and starts item
     * respawns if the stamped time falls in a window.
     */
    private void gettime(){
        FirebaseDatabase database=FirebaseDatabase.getInstance();
        DatabaseReference event=database.getReference("mapevent");
        event.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.child("maintenance").getValue(Boolean.class)){
                    toast("メンテナンス中です");
                    ((MainActivity)getActivity()).gofirst();
                }else{
                    FirebaseDatabase database=FirebaseDatabase.getInstance();
                    DatabaseReference event=database.getReference("version").child("data");
                    event.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot2) {
                            // Accepted when the local version (default 13) equals the server value
                            // or is one or two above it. A local 15 accepts server values 13, 14
                            // and 15; anything else goes to gofirst.
                            if(data.getInt("version",13)==
                                    dataSnapshot2.getValue(int.class)||
                                    data.getInt("version",13)-1==
                                            dataSnapshot2.getValue(int.class)||
                                    data.getInt("version",13)-2==
                                            dataSnapshot2.getValue(int.class)){

                                // The stamped server time in ms is formatted in the device's
                                // default time zone. HHmmss becomes a number such as 93015 (for
                                // 09:30:15), and yyyyMMddHHmmss becomes a 14-digit number,
                                // matching the form of the configured windows.
                                String timestamp=""+dataSnapshot.child("timestamp").getValue(long.class);
                                SimpleDateFormat format=new SimpleDateFormat("HHmmss");
                                SimpleDateFormat format2=new SimpleDateFormat("yyyyMMddHHmmss");
                                Date date=new Date(Long.parseLong(timestamp));
                                timestamp=format.format(date);
                                String timestamp2=format2.format(date);
                                final long timestampnum=Long.parseLong(timestamp);
                                final long timestamp2num=Long.parseLong(timestamp2);

                                final long regularstartnum=dataSnapshot.child("regular").child("timestart").getValue(long.class);
                                final long regularendnum=dataSnapshot.child("regular").child("timeend").getValue(long.class);
                                final long specialstartnum=dataSnapshot.child("special").child("timestart").getValue(long.class);
                                final long specialendnum=dataSnapshot.child("special").child("timeend").getValue(long.class);

                                // Each insert lengthens the string by one, so the positions 4, 7,
                                // 10, 13, 16 and 19 put each unit character right after the year,
                                // month, day, hour, minute and second digits of a 14-digit value.
                                StringBuilder special1=new StringBuilder();
                                special1.append(""+specialstartnum);
                                special1.insert(4,"年");
                                special1.insert(7,"月");
                                special1.insert(10,"日");
                                special1.insert(13,"時");
                                special1.insert(16,"分");
                                special1.insert(19,"秒");
                                StringBuilder special2=new StringBuilder();
                                special2.append(""+specialendnum);
                                special2.insert(4,"年");
                                special2.insert(7,"月");
                                special2.insert(10,"日");
                                special2.insert(13,"時");
                                special2.insert(16,"分");
                                special2.insert(19,"秒");
                                specialstring="開催期間:"+new String(special1)+"～"+new String(special2);

                                StringBuilder regular1=new StringBuilder();
                                // %06d keeps the leading zero, so 93000 becomes "093000" and then
                                // "09時30分00秒" after the inserts at 2, 5 and 8.
                                regular1.append(String.format("%06d",regularstartnum));
                                regular1.insert(2,"時");
                                regular1.insert(5,"分");
                                regular1.insert(8,"秒");
                                StringBuilder regular2=new StringBuilder();
                                regular2.append(String.format("%06d",regularendnum));
                                regular2.insert(2,"時");
                                regular2.insert(5,"分");
                                regular2.insert(8,"秒");
                                regularstring="開催期間:(毎日)"+new String(regular1)+"～"+new String(regular2);

                                // Both bounds are inclusive. The special event is checked first,
                                // so it wins when both windows match. The regular window compares
                                // only the time of day.
                                if(specialstartnum<=timestamp2num&&timestamp2num<=specialendnum){
                                    nowevent=true;
                                    eventkind="special";
                                    eventitemkind=dataSnapshot.child("special").child("itemkind").getValue(int.class);
                                    itemduration=dataSnapshot.child("special").child("duration").getValue(int.class);
                                    specialstring="特別イベント開催中！"+specialstring;
                                    regularstring="「定期イベント」"+regularstring;
                                    makeitem();
                                }else if(regularstartnum<=timestampnum&&timestampnum<=regularendnum){
                                    nowevent=true;
                                    eventkind="regular";
                                    eventitemkind=dataSnapshot.child("regular").child("itemkind").getValue(int.class);
                                    itemduration=dataSnapshot.child("regular").child("duration").getValue(int.class);
                                    regularstring="定期イベント開催中！"+regularstring;
                                    specialstring="「特別イベント」"+specialstring;
                                    makeitem();
                                }else{
                                    specialstring="「特別イベント」"+specialstring;
                                    regularstring="「定期イベント」"+regularstring;
                                    // With no active event, the item is marked unavailable for
                                    // everyone. Other clients then skip the respawn branch,
                                    // because available is false.
                                    mapRef.child("-1").child("available").setValue(false);
                                }
                                // Both strings were reassigned at the top of this callback, so the
                                // prefixes do not pile up over repeated calls.
                                dialogstring="現在のイベント一覧:\n"+regularstring+"\n"+specialstring;
                            }else{
                                ((MainActivity)getActivity()).gofirst();
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * When an event is active, this schedules a respawn if the item is unavailable or taken. It
     * runs on every gettime, so each client can schedule its own attempt.
     */
    private void makeitem(){
        mapRef.child("-1").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A live item needs no respawn, so nothing is scheduled.
                if(!dataSnapshot.child("available").getValue(Boolean.class)||
                        dataSnapshot.child("took").getValue(Boolean.class)){
                    makeitemHandler=new Handler();
                    // The delay is itemduration plus 0 to 1980 ms in steps of 20, so clients fire
                    // at different times. The first one to write makes the item available, and the
                    // rest see that on their re-read and skip.
                    makeitemHandler.postDelayed(makeitemRunnable=new Runnable() {
                        @Override
                        public void run() {
                            mapRef.child("-1").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    // The state is read again when the timer fires, and this
                                    // client must not already hold a live item.
                                    if((!dataSnapshot.child("available").getValue(Boolean.class)||
                                            dataSnapshot.child("took").getValue(Boolean.class))&&!item){
                                        mapRef.child("-1").child("tookuserid").setValue(-1);
                                        // X lands in 0..99 and Y in 10..89. available is written
                                        // last, after position and kind are in place.
                                        mapRef.child("-1").child("coordinateX").setValue(new Random().nextInt(100));
                                        mapRef.child("-1").child("coordinateY").setValue(new Random().nextInt(80)+10);
                                        mapRef.child("-1").child("kind").setValue(eventitemkind);
                                        mapRef.child("-1").child("took").setValue(false);
                                        mapRef.child("-1").child("available").setValue(true);
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                        }
                    },itemduration+new Random().nextInt(100)*20);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Marks the item taken by this user, then checks availability. If the item was already
     * unavailable, for example because the event ended, it is hidden here with the -3 message
     * instead of through the listener.
     */
    private void gotitem(){
        // took is written before tookuserid, which is why the listener waits for a tookuserid
        // other than -1.
        mapRef.child("-1").child("took").setValue(true);
        mapRef.child("-1").child("tookuserid").setValue(data.getInt("userid",-1));
        mapRef.child("-1").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // An available item is left for onChildChanged, which sees the tookuserid write
                // and calls deleteitem.
                if(!dataSnapshot.child("available").getValue(Boolean.class)){
                    item=false;
                    deleteitem(-3);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    /**
     * Shows the item at its percent position. The image view is created once and later reused; the
     * image and name follow itemkind.
     */
    private void spawnitem(){
        if(!stopped){
            // The existing view is reset to the centre before the real position is set below,
            // matching how new views are placed.
            if(itemimagemade){
                itemimage.setTranslationX((spawnlayoutLeft + spawnlayoutRight) / 2);
                itemimage.setTranslationY((spawnlayoutTop + spawnlayoutBottom) / 2);
            }else{
                itemimagemade=true;
                try{
                    itemimage=new ImageView(getActivity());
                }catch (Exception e){

                }
                itemimage.setImageResource(R.drawable.diamond);
                itemimage.setLayoutParams(layoutParams);
                spawnlayout.addView(itemimage);
                itemimage.setTranslationX((spawnlayoutLeft + spawnlayoutRight) / 2);
                itemimage.setTranslationY((spawnlayoutTop + spawnlayoutBottom) / 2);
            }
            // A kind other than 0 or 1 keeps the previous image and gives an empty name in the
            // toast.
            if(itemkind==0){
                itemimage.setImageResource(R.drawable.diamond);
            }else if(itemkind==1){
                itemimage.setImageResource(R.drawable.niji);
            }
            Log.e("AA", itemcoordinatex + "/" + sizeofv);
            // Uses the same mapping and offsets as setuser, so the item lines up with player
            // icons.
            float movingX = itemcoordinatex * sizeofv / 100;
            float movingY = itemcoordinatey * sizeofh / 100;
            movingX -= imageWidth / 2;
            movingY -= (imageWidth + imageWidth / 2);
            itemimage.setTranslationX(movingX);
            itemimage.setTranslationY(movingY);
            String kindname="";
            if(itemkind==0){
                kindname="[ダイヤ]";
            }else if(itemkind==1){
                kindname="[フィーバー]";
            }

            toast("アイテム"+kindname+"が現れました！");
            itemimage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the item and reports what happened. -3 and -2 select fixed messages, this client's
     * userid pays the reward, and any other id has its name looked up in user/<id>/name. It then
     * re-stamps the time and reruns gettime, which goes on to schedule the next respawn.
     */
    private void deleteitem(int userid){
        itemimage.setVisibility(View.INVISIBLE);
        if(userid==-3){
            toast("他の人にアイテムが取られてしまいました...");
        }else if(userid==-2){
            toast("運営によってアイテムは削除されました。");
        }else{
            if(userid==data.getInt("userid",-1)){
                String opt="";
                // Kind 0 adds one diamond and kind 1 adds 30 to fevertime; both go through unlock
                // and lock.
                if(itemkind==0){
                    data.edit().putString("diamond",
                            lock.lock(lock.unlock(data.getString("diamond","8904"))+1)
                    ).apply();
                    final MainActivity activity=(MainActivity)getActivity();
                    try{
                        activity.reloaddata();
                    }catch (Exception e){

                    }
                    opt="(ダイヤ+1)";
                }else if(itemkind==1){
                    data.edit().putString("fevertime",
                            lock.lock(lock.unlock(data.getString("fevertime","8904"))+30)
                    ).apply();
                    opt="(フィーバー+30秒)";
                }
                toast("アイテムをゲットしました！"+opt);
            }else{
                FirebaseDatabase database=FirebaseDatabase.getInstance();
                DatabaseReference event=database.getReference("user").child(""+userid).child("name");
                event.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        toast(dataSnapshot.getValue(String.class)+"さんがアイテムをゲットしました。");
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }
        }
        // Re-stamping and calling gettime a second later starts the next respawn cycle right away
        // instead of waiting for the timer.
        FirebaseDatabase database2=FirebaseDatabase.getInstance();
        DatabaseReference event2=database2.getReference("mapevent").child("timestamp");
        event2.setValue(ServerValue.TIMESTAMP);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                gettime();
            }
        },1000);
    }

    /**
     * Hides a slot's views and marks it offline, so the next change for that slot goes through
     * makeuser. Views that were never created make the calls throw, and the exceptions are
     * swallowed.
     */
    private void deleteuser(int muserid){
        try{
            muser[muserid].clearAnimation();
        }catch (Exception e){

        }
        // Set between the two try blocks, so the slot is marked offline even if its views are
        // missing.
        museronline[muserid]=false;
        try{
            muser[muserid].setVisibility(View.INVISIBLE);
            musertext[muserid].setVisibility(View.INVISIBLE);
        }catch (Exception e){

        }
    }


    /**
     * Short green snackbar on the window's decor view, shown for 1000 ms.
     */
    private void snackbar(String str){
        Snackbar snackbar=Snackbar.make(getActivity().getWindow().getDecorView(), str,Snackbar.LENGTH_SHORT);
        snackbar.setDuration(1000);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(Color.rgb(32,125,98));
        // The action only shows a yellow note; tapping it does nothing.
        snackbar.setAction("♪", new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        snackbar.setActionTextColor(Color.YELLOW);
        snackbar.show();
    }

    /**
     * Replaces any toast still on screen rather than queuing behind it. Exceptions, for example
     * when getActivity() returns null after detach, are swallowed.
     */
    public void toast(String text){
        if(t!=null) {
            t.cancel();
        }
        try {
            t = Toast.makeText(getActivity().getApplicationContext(), text, Toast.LENGTH_SHORT);
            t.show();
        }catch (Exception e){

        }
    }
}
