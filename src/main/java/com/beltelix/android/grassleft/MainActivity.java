/*
 * Runs the game's main screen: it reads encoded counters (grass, per-second production, diamonds,
 * fever seconds) from the default SharedPreferences, shows them in the header and swaps fragments
 * in the R.id.fragment container. Once checktime finds the device clock within a minute of the
 * Firebase server, it starts a one-second tick that adds production to grass, runs down fever time
 * and saves the results, then grants the daily bonus and the offline earnings. Presence and stats
 * go under the "user" node of the Realtime Database, refreshed during the tick and cleared in
 * onPause. Rewarded video callbacks add diamonds. Counters pass through lock.lock and lock.unlock
 * whenever they are stored or read.
 */
package com.beltelix.android.grassleft;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the rewarded video listener in onCreate, so the ad callbacks at the end of
 * the class run on this instance.
 */
public class MainActivity extends AppCompatActivity implements RewardedVideoAdListener {

    /**
     * Static, so toast() can cancel the message left by an earlier instance of the activity as
     * well as by this one.
     */
    private static Toast t;
    Handler checkHandler;
    Timer checkTimer;
    TextView nametext;
    TextView diamondtext;
    TextView grasstext;
    TextView onlinetext;
    SharedPreferences data;
    private AdView mAdView;
    private FirebaseAnalytics mFirebaseAnalytics;
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Encodes numbers into the strings kept in the fields and preferences, and decodes them back;
     * arithmetic always unlocks, computes, then locks again.
     */
    private lock lock = new lock();
    int language;
    String name = "unknown";
    String diamond = "8904";
    /**
     * Like diamond and kpsgrass, this holds the encoded string, not a plain number; "8904" is the
     * default for a missing key and is compared literally as a marker elsewhere.
     */
    String grass = "8904";
    String kpsgrass = "8904";
    /**
     * "8904" means no fever is running; any other value is encoded remaining seconds, decremented
     * once per tick.
     */
    String fevertime = "8904";//秒
    /**
     * Set true by onRewardedVideoAdLoaded and false by onRewardedVideoAdFailedToLoad; watchad uses
     * it to choose between requesting again and asking the player to wait.
     */
    Boolean gotvideo = false;
    LinearLayout fragmentlayout;
    FirebaseDatabase userdatabase = FirebaseDatabase.getInstance();
    DatabaseReference userRef = userdatabase.getReference("user");
    /**
     * Unix seconds, set once by checktime and then advanced by one on every tick, so onPause can
     * save a leave time without reading the clock again.
     */
    int nowtimestamp;
    /**
     * With the three fields below, the pixel bounds of the fragment container, cached by
     * setlayout; spawnlayoutBottom staying 0 means they have not been read yet.
     */
    int spawnlayoutTop;
    int spawnlayoutBottom;
    int spawnlayoutLeft;
    int spawnlayoutRight;
    /**
     * Makes the first tick a warm-up that adds no grass and only sets fevertext.
     */
    Boolean wait = true;
    ProgressDialog progressDialog;
    /**
     * Sized to the online count in checkonlineplayer and filled by its child listener, with
     * opnumber as the fill position.
     */
    String[] opname;
    int opnumber = 0;
    Boolean showinghome = false;
    String fevertext = "";
    String kpsgrasstext = "";
    /**
     * Ticks since presence and stats were last published.
     */
    int onlinechecktime = 0;
    /**
     * Guards grass() so a second call does not schedule another timer.
     */
    Boolean grassing = false;
    int giftday;
    /**
     * True when the stored time-zone display name differs from the current one; that start then
     * neither extends the login streak nor credits offline earnings.
     */
    Boolean changetimezone = false;
    /**
     * Tells the onResume that follows onCreate apart from later resumes.
     */
    Boolean firstresume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Language 0 selects the Japanese texts and 1 the English ones throughout; any other value
        // leaves the labels as they are.
        data = PreferenceManager.getDefaultSharedPreferences(this);
        language = data.getInt("language", 0);
        name = data.getString("name", "unknown");
        diamond = data.getString("diamond", "8904");
        grass = data.getString("grass", "8904");
        kpsgrass = data.getString("kpsgrass", "8904");
        fevertime = data.getString("fevertime", "8904");

        nametext = (TextView) findViewById(R.id.nametext);
        diamondtext = (TextView) findViewById(R.id.diamondtext);
        grasstext = (TextView) findViewById(R.id.grasstext);
        onlinetext = (TextView) findViewById(R.id.onlinetext);

        long grasstmp;
        long kpstmp;
        long diatmp;
        // Decoded once here for display; the encoded strings stay in the fields for the tick to
        // work on.
        grasstmp = lock.unlock(grass);
        kpstmp = lock.unlock(kpsgrass);
        diatmp = lock.unlock(diamond);

        if (language == 0) {
            onlinetext.setText("確認中...");
            if (name.equals("unknown")) {
                nametext.setText("未登録");
            } else {
                nametext.setText(name);
            }
            grasstext.setText("草:" + grasstmp + "本　生産効率:" + kpstmp + "本/秒");
        } else if (language == 1) {
            onlinetext.setText("checking...");
            if (name.equals("unknown")) {
                nametext.setText("Guest");
            } else {
                nametext.setText(name);
            }
            grasstext.setText("Grass:" + grasstmp + "grasses　GPS:" + kpstmp + " grasses/s");
        }

        diamondtext.setText("" + diatmp);

        MobileAds.initialize(this, getString(R.string.admobid));
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // The listener is set before the first load so onRewardedVideoAdLoaded can record the
        // result in gotvideo.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        loadRewardedVideoAd();

        start();

        // Shows the language hint while kpsgrass is still at its "8904" default, as on a fresh
        // install.
        if(data.getString("kpsgrass", "8904").equals("8904")){
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage("言語設定は「歯車」のマークを押すと設定可能です。\nYou can change the app language to English from right down GEAR.")
                    .setTitle("言語設定(Language)")
                    .setNegativeButton("Close", null);
            builder.show();
        }

        // checkonline publishes presence now; checktime waits for the server offset before it
        // starts the tick and grants bonuses.
        checkonline();
        checktime();


        // The server-offset callback is delivered later on the main thread, so this reset happens
        // before grass() can set the flag.
        grassing = false;

        // The flag defaults to true, so this check runs on a launch until it is cleared; the
        // listed userid values get a giftday count and giftforson(), which clears it, and any
        // other id clears it here so the branch never runs again.
        if(data.getBoolean("giftforson",true)){
            int userid=data.getInt("userid",-1);
            if(userid==1057){
                giftday=21;
                giftforson();
            }else if(userid==500){
                giftday=22;
                giftforson();
            }else if(userid==79){
                giftday=47;
                giftforson();
            }else if(userid==265){
                giftday=76;
                giftforson();
            }else if(userid==83){
                giftday=82;
                giftforson();
            }else if(userid==595){
                giftday=133;
                giftforson();
            }else if(userid==18){
                giftday=178;
                giftday=150;
                giftforson();
            }else if(userid==10){
                giftday=301;
                giftday=150;
                giftforson();
            }else{
                data.edit().putBoolean("giftforson",false).apply();
            }
        }
    }

    /**
     * Refunds what the item10 purchases cost, then replaces the item10 count with giftday and
     * shows a dialog that only OK can close.
     */
    private void giftforson(){
        Long item10=lock.unlock(data.getString("item10","8904"));
        Long price=1000000L;
        Long refund=0L;
        // With item10 at 0 there is nothing to refund, and the grass total is left alone.
        if(!item10.equals(0L)) {
            // Each purchase is priced 10% above the one before, truncated to a long; for item10 =
            // 2 the loop adds 1,000,000 and then 1,100,000, giving a refund of 2,100,000, with
            // price ending at 1,210,000.
            for (Long i = 0L; i < item10; i++) {
                refund = refund + price;
                price = (long) (price * 1.1);
            }
            // The refund is written to preferences, and reloaddata copies it back into the grass
            // field; without that the next tick would save the older in-memory total over it.
            data.edit().putString("grass", lock.lock(lock.unlock(data.getString("grass", "8904")) + refund)).apply();
            reloaddata();
        }
        // The count is overwritten, not increased, so previously bought units are replaced by
        // giftday.
        data.edit().putString("item10",lock.lock(giftday)).apply();
        data.edit().putBoolean("giftforson", false).apply();
        AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);
        builder.setMessage("いつも草刈り放置ゲームを遊んでいただきありがとうございます。\nこの度は大型アップデートに伴いショップ内商品の大幅値下げを行いました。\nこれによって、草の価値が大幅に下がったため、長期間、草を刈ってきた方に救済処置を行うことにしました。\n救済処置の内容としては「高性能ドローン」の無料配布です。\n配布する数は「通算ログイン日数」を基準とさせていただきます。\n配布数:"+giftday+"台(通算ログイン日数が150以降の方は150です)\nまた、配布前に既に「高性能ドローン」を購入していた方に関しては購入分を返金させていただきます。また、救済処置が適用される人は以下の八名です。\nプレイヤーA、プレイヤーB、プレイヤーC、プレイヤーD、プレイヤーE、プレイヤーF、プレイヤーG、プレイヤーH(敬称略)\nまた、このメッセージは上記の八名以外には表示されません。\n今後も草刈り放置ゲームをよろしくお願いします。")
                .setTitle("ショップ商品値下げに伴う救済処置")
                .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                // Not cancelable, so the notice can only be closed with OK.
                builder.setCancelable(false)
                .show();
    }

    /**
     * Modal spinner that the player can't dismiss; showonlineplayer or either onCancelled in
     * checkonlineplayer closes it.
     */
    private void loading(){
        progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setTitle("Loading...");
        progressDialog.setMessage("しばらくお待ちください。");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Works in two steps: a single read counts the entries under "online" to size opname, then a
     * child listener ordered by value fills names in that order until the count is reached,
     * detaches itself and shows the list.
     */
    public void checkonlineplayer(View view) {
        loading();
        // Reset because the previous call leaves opnumber at its old count.
        opnumber = 0;
        userRef.child("online").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Long allop = dataSnapshot.getChildrenCount();
                int number = allop.intValue();
                opname = new String[number];
                // orderByValue sorts the presence entries by the name string each one holds.
                userRef.child("online").orderByValue().addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        // Children added after the count was taken would otherwise write past the
                        // end of opname.
                        if (opnumber < number) {
                            opnumber = opnumber + 1;
                            try {
                                // A value that can't be read as a String leaves its slot null,
                                // which Arrays.toString shows as "null".
                                opname[opnumber - 1] = dataSnapshot.getValue(String.class);
                            } catch (Exception e) {

                            }
                            if (opnumber >= number) {
                                // Detaches once the array is full so later presence changes do not
                                // append further names.
                                userRef.child("online").orderByValue().removeEventListener(this);
                                showonlineplayer();
                            }
                        }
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
                        progressDialog.dismiss();
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressDialog.dismiss();
            }
        });
    }

    private void showonlineplayer() {
        progressDialog.dismiss();
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        // Arrays.toString renders the names as one bracketed, comma-separated line.
        builder.setMessage(Arrays.toString(opname))
                .setTitle("Online Players")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
        builder.show();
    }

    /**
     * Writes online/<userid> = name and mirrors the decoded grass and kpsgrass under
     * user/<userid>, then reads the number of presence entries for the header; a missing userid
     * gives the key "-1".
     */
    private void checkonline() {
        userRef.child("online").child("" + data.getInt("userid", -1)).setValue(name);
        userRef.child(""+data.getInt("userid",-1)).child("grass").setValue(lock.unlock(grass));
        userRef.child(""+data.getInt("userid",-1)).child("kpsgrass").setValue(lock.unlock(kpsgrass));
        userRef.child("online").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Long allop = dataSnapshot.getChildrenCount();
                if (language == 0) {
                    onlinetext.setText("オンライン：" + allop + "人");
                } else if (language == 1) {
                    onlinetext.setText("" + allop + "players online");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Uses add rather than replace because the container is still empty at creation; the
     * navigation methods replace whatever is shown.
     */
    private void start() {
        HomeFragment fragment = new HomeFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragment, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Reloads the fields from preferences, so a value written straight to preferences becomes what
     * the tick continues from; fevertime is not reread here because the tick reads it on every
     * run.
     */
    public void reloaddata(){
        long grasstmp;
        long kpstmp;
        long diatmp;
        language = data.getInt("language", 0);
        name = data.getString("name", "unknown");
        diamond = data.getString("diamond", "8904");
        grass = data.getString("grass", "8904");
        kpsgrass = data.getString("kpsgrass", "8904");
        grasstmp = lock.unlock(grass);
        kpstmp = lock.unlock(kpsgrass);
        diatmp = lock.unlock(diamond);
        if (language == 0) {
            if (name.equals("unknown")) {
                nametext.setText("未登録");
            } else {
                nametext.setText(name);
            }
            grasstext.setText("草:" + grasstmp + "本　生産効率:" + kpstmp + "本/秒");
        } else if (language == 1) {
            if (name.equals("unknown")) {
                nametext.setText("Guest");
            } else {
                nametext.setText(name);
            }
            grasstext.setText("Grass:" + grasstmp + "grasses　GPS:" + kpstmp + " grasses/s");
        }
        diamondtext.setText("" + diatmp);
    }

    /**
     * The Timer thread only posts to a Handler created here on the main thread, so every counter
     * update and view change runs on the UI thread, once per second from the first run.
     */
    private void grass() {
        if (!grassing) {
            grassing = true;

            Log.e("START", "GRASS");
            checkHandler = new Handler();
            checkTimer = new Timer(false);
            checkTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkHandler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Advanced on every tick, the warm-up included, keeping it
                                    // close to wall-clock seconds.
                                    nowtimestamp = nowtimestamp + 1;
                                    if (!wait) {
                                        // The counter climbs to 60 and the tick after that
                                        // publishes, so presence, stats and the server timestamp
                                        // refresh every 61 ticks.
                                        if (onlinechecktime >= 60) {
                                            userRef.child("" + data.getInt("userid", -1)).child("timestamp").setValue(ServerValue.TIMESTAMP);
                                            checkonline();
                                            onlinechecktime = 0;
                                        } else {
                                            onlinechecktime = onlinechecktime + 1;
                                        }
                                        // Both counters at the default means no saved progress, so
                                        // grass is seeded with an encoded 10 before production is
                                        // added.
                                        if(grass.equals("8904") && kpsgrass.equals("8904")) {
                                            grass = lock.lock(10L);
                                        }
                                        // Reread every tick so fever seconds saved elsewhere, such
                                        // as by dailybonus, take effect without touching this
                                        // field.
                                        fevertime = data.getString("fevertime", "8904");
                                        if (fevertime.equals("8904")) {
                                            grass = lock.lock(lock.unlock(grass) + lock.unlock(kpsgrass));
                                            if (language == 0) {
                                                kpsgrasstext = "生産効率:" + lock.unlock(kpsgrass) + "本/秒";
                                            } else if (language == 1) {
                                                kpsgrasstext = "GPS:" + lock.unlock(kpsgrass) + "/s";
                                            }
                                        } else {
                                            fevertime = lock.lock(lock.unlock(fevertime) - 1);
                                            // During fever kpsgrass is added twice, doubling
                                            // production.
                                            grass = lock.lock(lock.unlock(grass) + lock.unlock(kpsgrass) + lock.unlock(kpsgrass));
                                            if (language == 0) {
                                                fevertext = "フィーバータイム！残り:" + lock.unlock(fevertime) + "秒";
                                                kpsgrasstext = "<<生産効率:" + lock.unlock(kpsgrass) * 2 + "本/秒>>";
                                            } else if (language == 1) {
                                                fevertext = "FEVER TIME!!" + "Remaining " + lock.unlock(fevertime) + "seconds";
                                                kpsgrasstext = "<<GPS:" + lock.unlock(kpsgrass) * 2 + "/s>>";
                                            }
                                            // A stored fever of 3 gives two doubled ticks: the
                                            // first leaves 2, the second leaves 1, which meets
                                            // this test and resets fevertime to "8904".
                                            if (lock.unlock(fevertime) <= 1) {
                                                fevertime = "8904";
                                                fevertext = "tips";
                                                if (language == 0) {
                                                    kpsgrasstext = "生産効率:" + lock.unlock(kpsgrass) + "本/秒";
                                                } else if (language == 1) {
                                                    kpsgrasstext = "GPS:" + lock.unlock(kpsgrass) + "/s";
                                                }
                                            }
                                            // fevertime is saved only in the fever branch; outside
                                            // it the key is already at the marker.
                                            data.edit().putString("fevertime", fevertime).apply();
                                        }
                                        if (language == 0) {
                                            grasstext.setText("草:" + lock.unlock(grass) + "本　生産効率:" + lock.unlock(kpsgrass) + "本/秒");
                                        } else if (language == 1) {
                                            grasstext.setText("Grass:" + lock.unlock(grass) + "grasses　GPS:" + lock.unlock(kpsgrass) + " grasses/s");
                                        }
                                        // Grass is saved every tick, so a stop loses at most one
                                        // second of production.
                                        data.edit().putString("grass", grass).apply();
                                    } else {
                                        wait = false;
                                        fevertext = "tips";
                                    }
                                    // Both status strings go to preferences rather than to views
                                    // in this class.
                                    data.edit().putString("fevertext", fevertext).apply();
                                    data.edit().putString("kpsgrasstext", kpsgrasstext).apply();
                                }
                            });
                }
            }, 0, 1000);
        }
    }

    /**
     * Runs its body once per local calendar date: if the last saved leave time is within 86400
     * seconds and the zone is unchanged, repeatday grows, day n up to 7 giving n×60 fever seconds
     * and 1 diamond and later days 420 seconds and 2; otherwise the streak restarts at 1 with 60
     * seconds and no diamond.
     */
    private void dailybonus(int nowtimestamp, String today) {
        int bonusdiamond = 0;
        int bonusfeversec = 60;
        String beforedate = data.getString("beforedate", "unknown");
        if (!today.equals(beforedate)) {
            data.edit().putString("beforedate", today).apply();
            // beforetimestamp defaults to 0, so on a first launch the gap is huge and the streak
            // starts at 1.
            int kosa = nowtimestamp - data.getInt("beforetimestamp", 0);
            if (kosa <= 86400 && !changetimezone) {
                data.edit().putString("repeatday", lock.lock(lock.unlock(data.getString("repeatday", "8904")) + 1)).apply();
                if (lock.unlock(data.getString("repeatday", "8904")) <= 7) {
                    // A streak moving from 3 to 4 gives 4 × 60 = 240 fever seconds and 1 diamond.
                    bonusfeversec = (Integer.parseInt(String.valueOf(lock.unlock(data.getString("repeatday", "8904"))))) * 60;
                    bonusdiamond = 1;
                } else {
                    bonusfeversec = 420;
                    bonusdiamond = 2;
                }
            } else {
                data.edit().putString("repeatday", lock.lock(1)).apply();
            }
            diamond = lock.lock(lock.unlock(diamond) + bonusdiamond);
            fevertime = lock.lock(lock.unlock(fevertime) + bonusfeversec);
            data.edit().putString("diamond", diamond).apply();
            diamondtext.setText("" + lock.unlock(diamond));
            // The tick rereads fevertime from preferences, so this save is what starts the bonus
            // fever.
            data.edit().putString("fevertime", fevertime).apply();
            // allday counts every day a bonus was granted, whether or not the streak held.
            data.edit().putString("allday", lock.lock(lock.unlock(data.getString("allday", "8904")) + 1)).apply();
            userRef.child("" + data.getInt("userid", -1)).child("diamond").setValue(lock.unlock(diamond));
            userRef.child("" + data.getInt("userid", -1)).child("allday").setValue(lock.unlock(data.getString("allday", "8904")));
            userRef.child("" + data.getInt("userid", -1)).child("repeatday").setValue(lock.unlock(data.getString("repeatday", "8904")));
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            if(language==0) {
                builder.setMessage("連続ログインボーナス♪\n現在の連続ログイン日数:" + lock.unlock(data.getString("repeatday", "8904")) + "日\n通算ログイン日数:" + lock.unlock(data.getString("allday", "8904")) + "日\nボーナスフィーバータイム:+" + bonusfeversec + "秒\nダイヤモンド:+" + bonusdiamond + "個")
                        .setTitle("デイリーボーナス")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
            }else if(language==1){
                builder.setMessage("Daily Bonus♪\nNow Continuous Login:" + lock.unlock(data.getString("repeatday", "8904")) + "days\nTotal:" + lock.unlock(data.getString("allday", "8904")) + "days\nBonus FEVER TIME:+" + bonusfeversec + "seconds\nDiamonds:+" + bonusdiamond)
                        .setTitle("DailyBonus")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
            }
            builder.show();
        }
    }

    /**
     * Credits offline work: peopletimesec holds remaining seconds, and kpsgrass is added once per
     * full 10 seconds of the shorter of those and the time away, which is also deducted from the
     * remainder.
     */
    private void calcojisan(int nowtimestamp) {
        if (lock.unlock(data.getString("peopletimesec", "8904")) >= 1) {
            long peoplesec = lock.unlock(data.getString("peopletimesec", "8904"));
            int awaysec = nowtimestamp - data.getInt("beforetimestamp", 0);
            if (awaysec > 0 && !changetimezone) {
                // With 125 seconds left and 300 away, 120 seconds count, adding 12 × kpsgrass, and
                // the key returns to "8904".
                if (peoplesec <= awaysec) {
                    long worksec = peoplesec - (peoplesec % 10L);
                    long worktens = worksec / 10L;
                    grass = lock.lock(lock.unlock(grass) + worktens * lock.unlock(kpsgrass));
                    data.edit().putString("peopletimesec", "8904").apply();
                } else {
                    // With 300 seconds left and 95 away, 90 seconds count, adding 9 × kpsgrass,
                    // and 205 seconds remain.
                    int worksec = awaysec - (awaysec % 10);
                    int worktens = worksec / 10;
                    grass = lock.lock(lock.unlock(grass) + worktens * lock.unlock(kpsgrass));
                    data.edit().putString("peopletimesec", lock.lock(peoplesec - awaysec)).apply();
                }
            }
            // Runs on the main thread like the tick, so the updated grass field is what the next
            // tick continues from.
            data.edit().putString("grass", grass).apply();
        }
    }

    /**
     * .info/serverTimeOffset gives the gap between the local clock and the server in milliseconds;
     * an offset within ±60000 starts the game, and any larger offset leaves the listener attached
     * and toasts on each update instead.
     */
    private void checktime() {

        FirebaseDatabase.getInstance().getReference(".info/serverTimeOffset").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Long servertime = dataSnapshot.getValue(Long.class);
                if ((servertime <= 60000)&&(servertime >=-60000)) {
                    // Once a start, so the time away is credited once
                    FirebaseDatabase.getInstance().getReference(".info/serverTimeOffset").removeEventListener(this);
                    // Wall-clock seconds since the epoch, the same unit as the saved
                    // beforetimestamp.
                    nowtimestamp = Integer.parseInt("" + (System.currentTimeMillis()/1000L));
                    Date datenow = new Date();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String dateStrnow = dateFormat.format(datenow);
                    // Zones are compared by display name; the very first run has nothing stored
                    // and counts as unchanged.
                    TimeZone timeZone = Calendar.getInstance().getTimeZone();
                    String beforezone = data.getString("beforetimezone","first");
                    if(beforezone.equals("first")){
                        changetimezone = false;
                    }else {
                        if (beforezone.equals(timeZone.getDisplayName())) {
                            changetimezone = false;
                        } else {
                            changetimezone = true;
                        }
                    }
                    data.edit().putString("beforetimezone", timeZone.getDisplayName()).apply();

                    Log.e("LOG", "" + nowtimestamp + "::" + dateStrnow);
                    if (language == 0) {
                        kpsgrasstext = "生産効率:" + lock.unlock(kpsgrass) + "本/秒";
                    } else if (language == 1) {
                        kpsgrasstext = "GPS:" + lock.unlock(kpsgrass) + "/s";
                    }
                    // The tick is started before the bonuses so the fever and grass they write are
                    // picked up by its next run.
                    grass();
                    dailybonus(nowtimestamp, dateStrnow);
                    calcojisan(nowtimestamp);
                } else {
                    if(language==0) {
                        toast("端末時間が正しく設定されていないため、「デイリーボーナス」と「草刈りおじさん」が使用できません。");
                    }else if(language==1){
                        toast("Please set your phone time correctly, otherwise some of the services can't be used");
                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume after the first starts the first activity again.
        if(firstresume) {
            firstresume=false;
        }else {
            startActivity(new Intent(getApplicationContext(), first.class));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes presence and saves the approximate leave time that dailybonus and calcojisan
        // compare against on the next start.
        userRef.child("online").child("" + data.getInt("userid", -1)).setValue(null);
        data.edit().putInt("beforetimestamp", nowtimestamp).apply();
        // checkTimer is still null when grass() never ran, as when the clock check failed; the
        // catch covers that case.
        try {
            checkTimer.cancel();
        } catch (Exception e) {

        }
    }

    public void gofirst(){
        startActivity(new Intent(getApplicationContext(), first.class));
    }

    /**
     * Like the other navigation methods below, replaces the shown fragment and records in
     * showinghome whether the home fragment is now shown.
     */
    public void mailbox(View view) {
        showinghome = false;
        MailboxFragment fragment = new MailboxFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment, fragment);
        fragmentTransaction.commit();
    }

    public void shop(View view) {
        showinghome = false;
        ShopsFragment fragment = new ShopsFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment, fragment);
        fragmentTransaction.commit();
    }

    public void kusa(View view) {
        showinghome = true;
        HomeFragment fragment = new HomeFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment, fragment);
        fragmentTransaction.commit();
    }

    public void ranking(View view) {
        showinghome = false;
        RankingFragment fragment = new RankingFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment, fragment);
        fragmentTransaction.commit();
    }

    public void option(View view) {
        showinghome = false;
        OptionFragment fragment = new OptionFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Opens MapFragment only when mapevent/maintenance is false and the server's version/data
     * equals the local version (default 13) or is one or two below it; for local 15 that accepts
     * 13, 14 and 15, and any other value calls gofirst().
     */
    public void map() {
        FirebaseDatabase.getInstance().getReference("mapevent").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Boolean maintenance = dataSnapshot.child("maintenance").getValue(Boolean.class);
                if (!maintenance) {
                    FirebaseDatabase.getInstance().getReference("version").child("data").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if ((data.getInt("version", 13) == dataSnapshot.getValue(int.class)) || ((data.getInt("version", 13) - 1) == dataSnapshot.getValue(int.class)) || ((data.getInt("version", 13) - 2) == dataSnapshot.getValue(int.class))) {
                                showinghome = false;
                                MapFragment fragment = new MapFragment();
                                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                                fragmentTransaction.replace(R.id.fragment, fragment);
                                fragmentTransaction.commit();
                            }else{
                                gofirst();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }else{
                    toast("メンテナンス中です");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * getTop and the others are relative to the parent and stay 0 until layout has run, which is
     * why sendtomap keeps calling this while spawnlayoutBottom is 0.
     */
    private void setlayout() {
        fragmentlayout = (LinearLayout) findViewById(R.id.fragment);
        try {
            spawnlayoutTop = fragmentlayout.getTop();
            spawnlayoutBottom = fragmentlayout.getBottom();
            spawnlayoutLeft = fragmentlayout.getLeft();
            spawnlayoutRight = fragmentlayout.getRight();
            Log.e("DATAactivity", spawnlayoutTop + "/" + spawnlayoutBottom + "/" + spawnlayoutLeft + "/" + spawnlayoutRight);
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        Log.e("TouchEvent", "X:" + motionEvent.getX() + ",Y:" + motionEvent.getY());
        sendtomap((int) motionEvent.getX(), (int) motionEvent.getY());
        return true;
    }

    /**
     * The first usable touch only caches the bounds; later touches inside a band shifted down by a
     * tenth of the container's shorter side move the map player, in coordinates relative to the
     * container's top-left corner.
     */
    private void sendtomap(int x, int y) {
        if (spawnlayoutBottom > 0) {
            int height = spawnlayoutBottom - spawnlayoutTop;
            int width = spawnlayoutRight - spawnlayoutLeft;
            int deletebar = 0;
            // For bounds 100–1100 vertically and 0–800 horizontally, width 800 is the shorter
            // side, so deletebar is 80 and y from 180 to 1180 is accepted.
            if (width < height) {
                deletebar = width / 10;
            } else {
                deletebar = height / 10;
            }
            if ((spawnlayoutTop + deletebar <= y) && (y <= spawnlayoutBottom + deletebar) && (spawnlayoutLeft <= x) && (x <= spawnlayoutRight)) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
                if (fragment != null && fragment instanceof MapFragment) {
                    ((MapFragment) fragment).moveown(x - spawnlayoutLeft, y - spawnlayoutTop);
                }
            }
        } else {
            setlayout();
        }
    }

    /**
     * Asks before playing the ad; only the positive button goes on to watchad().
     */
    public void add(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        if(language==0) {
            builder.setMessage("動画広告を見ることでダイヤが3個もらえるよ！")
                    .setTitle("ダイヤをゲットする")
                    .setPositiveButton("見る", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            watchad();
                        }
                    })
                    .setNegativeButton("見ない", null);
        }else if(language==1){
            builder.setMessage("You can get three diamonds by watching an ad video.")
                    .setTitle("Get diamonds!!")
                    .setPositiveButton("Watch", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            watchad();
                        }
                    })
                    .setNegativeButton("Cancel", null);
        }
        builder.show();
    }

    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd(getString(R.string.admobvideo),
                new AdRequest.Builder().build());
    }

    /**
     * Shows the ad when loaded; otherwise a failed or absent load (gotvideo false) triggers a new
     * request, while a pending one only asks the player to wait.
     */
    private void watchad() {
        if (mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show();
        } else {
            if (!gotvideo) {
                if (language == 0) {
                    toast("動画を取得できませんでした。再取得します。");
                } else if (language == 1) {
                    toast("Failed to receive ad. Receiving again.");
                }
                loadRewardedVideoAd();
            } else {
                if (language == 0) {
                    toast("動画広告を取得中です...");
                } else if (language == 1) {
                    toast("Loading ad video...");
                }
            }
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdLoaded() {
        gotvideo=true;
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    /**
     * Adds 3 diamonds, saves them, updates the header and mirrors the total to the database.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {
        diamond = lock.lock(lock.unlock(diamond) + 3);
        data.edit().putString("diamond", diamond).apply();
        diamondtext.setText("" + lock.unlock(diamond));
        FirebaseDatabase.getInstance().getReference("user").child("" + data.getInt("userid", -1)).child("diamond").setValue(lock.unlock(diamond));
        if (language == 0) {
            toast("報酬を獲得しました。現在のダイヤは" + lock.unlock(diamond) + "個");
        } else if (language == 1) {
            toast("Got diamonds! Now you have:" + lock.unlock(diamond));
        }
    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Preloads the next video so the following watchad() can show it at once.
        loadRewardedVideoAd();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        gotvideo=false;
    }

    /**
     * Cancels the previous toast first so rapid messages replace each other instead of queuing.
     */
    public void toast(String x) {
        if (t != null) {
            t.cancel();
        }
        t = Toast.makeText(getApplicationContext(), x, Toast.LENGTH_SHORT);
        t.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so it never closes the activity; other keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }
}
