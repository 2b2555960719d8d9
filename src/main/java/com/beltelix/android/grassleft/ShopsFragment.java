/*
 * Shows a shop of thirteen items whose counts, prices and grass-per-second output are kept mostly
 * as strings encoded by lock in the default SharedPreferences. onViewCreated loads the stored
 * values, fills names, images and base earnings through basicdatasetting, recomputes each item's
 * current price and the total output, then reloadshopmessage builds the row texts and showlist
 * binds or refreshes the list. Tapping a row runs buy, which spends a diamond or grass, updates
 * counters and preferences, asks MainActivity to reload and rebuilds the texts. The image button
 * opens a code dialog that can raise the salamander rank. All per-item arrays share one index:
 * slot 0 is fever time, 1–11 regular items, 12 the salamander.
 */
package com.beltelix.android.grassleft;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.FirebaseDatabase;

import java.util.Arrays;

/**
 * Array fields are indexed by list row position, so every array must keep the same slot order.
 */
public class ShopsFragment extends Fragment {
    SharedPreferences data;
    int language;
    ListView list;
    CustomListAdapter adapter;
    ImageView imageButton;
    TextView textView;
    /**
     * Encoded owned counts; slots 1–12 are filled in onViewCreated, slot 0 is never set.
     */
    String[] item = new String[13];
    private lock codec = new lock();
    String diamond ="8904";
    String kpsgrass;
    String fevertime;
    String salamanderrank;
    String salamandercount;
    String[]shopname = new String[13];
    String[]shopmessage = new String[13];
    int[]shopimage = new int[13];
    long[]firstearn = new long[13];
    /**
     * Salamander prices start at ten times this, 20000 grass.
     */
    long salamanderfirstcost = 2000;
    String[]totalearn = new String[13];
    String[]totalcost = new String[13];
    /**
     * Set before buy runs and cleared at its end, so a tap that arrives in between is ignored.
     */
    Boolean buying = false;
    /**
     * Decides whether showlist creates the adapter or only refreshes it.
     */
    Boolean firstshow = true;
    /**
     * Toggled by onStart/onStop so showlist skips list updates while the fragment is stopped.
     */
    Boolean stopped = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_shops, container, false);
    }

    /**
     * Needs salamanderrank loaded first, because the salamander name and earning depend on it.
     */
    private void basicdatasetting(){
        // Language 0 gives Japanese names, 1 English; any other value leaves the names filled by
        // onViewCreated.
        if(language == 0) {
            shopname[0] = "フィーバータイム(+60秒)";
            shopname[1] = "自動草刈り機";
            shopname[2] = "強化自動草刈り機";
            shopname[3] = "育草剤";
            shopname[4] = "超育草剤";
            shopname[5] = "神育草剤";
            shopname[6] = "低性能AI";
            shopname[7] = "普通のAI";
            shopname[8] = "高性能AI";
            shopname[9] = "低性能ドローン";
            shopname[10] = "普通のドローン";
            shopname[11] = "高性能ドローン";
            shopname[12] = "【☆" + codec.unlock(salamanderrank) + "】ウーパーサンショウウオ";
        }else if(language == 1){
            shopname[0] = "FEVER TIME(+60s)";
            shopname[1] = "Auto Mowing Machine";
            shopname[2] = "Powered Auto Mowing Machine";
            shopname[3] = "Agricultural Chemical";
            shopname[4] = "Good Agricultural Chemical";
            shopname[5] = "Super Agricultural Chemical";
            shopname[6] = "Low Level AI";
            shopname[7] = "Normal Level AI";
            shopname[8] = "High Level AI";
            shopname[9] = "Low Level Drone";
            shopname[10] = "Normal Level Drone";
            shopname[11] = "High Level Drone";
            shopname[12] = "【☆" + codec.unlock(salamanderrank) + "】Wooper Salamander";
        }

        shopimage[0]=R.drawable.niji;
        shopimage[1]=R.drawable.jidoukusakariki2;
        shopimage[2]=R.drawable.jidoukusakariki2;
        shopimage[3]=R.drawable.ikusouzai;
        shopimage[4]=R.drawable.ikusouzai;
        shopimage[5]=R.drawable.ikusouzai;
        shopimage[6]=R.drawable.ai2;
        shopimage[7]=R.drawable.ai2;
        shopimage[8]=R.drawable.ai2;
        shopimage[9]=R.drawable.drone;
        shopimage[10]=R.drawable.drone;
        shopimage[11]=R.drawable.drone;
        shopimage[12]=R.drawable.salamandericon;
        // Grass per second for one unit of each item; slot 0 earns nothing since it is bought with
        // diamonds.
        firstearn[0]=0;
        firstearn[1]=1;
        firstearn[2]=5;
        firstearn[3]=10;
        firstearn[4]=20;
        firstearn[5]=50;
        firstearn[6]=100;
        firstearn[7]=200;
        firstearn[8]=500;
        firstearn[9]=1000;
        firstearn[10]=2000;
        firstearn[11]=5000;
        // Earning doubles per star: rank 0 gives 100, rank 3 gives 2^3*100 = 800.
        if(codec.unlock(salamanderrank) == 0) {
            firstearn[12] = 100;
        }else{
            firstearn[12] = (int)Math.pow(2,codec.unlock(salamanderrank))*100;
        }
    }
    /**
     * Slot 0 shows the current fever seconds and total output; slots 1–12 show price, owned count
     * and per-unit earning.
     */
    private void reloadshopmessage(){
        if(language == 0) {
            shopmessage[0] = "必要なダイヤ:1個(現在:" + codec.unlock(fevertime) + "秒 +" + codec.unlock(kpsgrass) + "×2本/秒";
            for (int i = 1; i < 12; i++) {
                shopmessage[i] = "必要な草:" + codec.unlock(totalcost[i]) + "(現在:" + codec.unlock(item[i]) + "台 +" + firstearn[i] + "本/秒)";
            }
            // The salamander count comes from salamandercount, not item, though onViewCreated
            // copies it into item[12].
            shopmessage[12] = "必要な草:" + codec.unlock(totalcost[12]) + "(現在:" + codec.unlock(salamandercount) + "匹 +" + firstearn[12] + "本/秒)";
        }else if(language == 1){
            shopmessage[0] = "Requires: 1 Diamond(Now:" + codec.unlock(fevertime) + "s +" + codec.unlock(kpsgrass) + "×2 grasses/s";
            for (int i = 1; i < 12; i++) {
                shopmessage[i] = "Requires:" + codec.unlock(totalcost[i]) + "grasses.(Now:" + codec.unlock(item[i]) + ". +" + firstearn[i] + " grasses/s)";
            }
            shopmessage[12] = "Requires:" + codec.unlock(totalcost[12]) + "grasses.(Now:" + codec.unlock(salamandercount) + ". +" + firstearn[12] + " grasses/s)";
        }
        // Every message rebuild ends in a list refresh.
        showlist();
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Prefill so every slot has a value even when the language branches set nothing.
        Arrays.fill(shopname, "aa") ;
        Arrays.fill(shopimage, R.drawable.star);
        Arrays.fill(shopmessage, "bb");
        data = PreferenceManager.getDefaultSharedPreferences(getActivity());
        language = data.getInt("language",0);
        diamond = data.getString("diamond","8904");
        // Reset to encoded zero because the total output is recomputed from the item counts below.
        kpsgrass = codec.lock(0);
        fevertime = data.getString("fevertime","8904");
        salamanderrank = data.getString("salamanderrank","8904");
        salamandercount = data.getString("salamandercount","8904");

        // Must run after salamanderrank is read above, since firstearn[12] is derived from it.
        basicdatasetting();

        list=(ListView)view.findViewById(R.id.listview);
        imageButton=(ImageView)view.findViewById(R.id.imageButton);
        textView = (TextView)view.findViewById(R.id.textView);
        // Assumes the hosting activity is MainActivity; the cast fails otherwise.
        final MainActivity activity = (MainActivity)getActivity();
        if(language == 1){
            this.textView.setText("Shop");
        }
        long sumgrass = 0;
        for (int i = 1; i<13;i++) {
            if(i == 12){
                // Output is count times per-unit earning; price starts at 20000 and rises 10% per
                // owned unit with truncation, e.g. two owned gives 20000, 22000, 24200.
                totalearn[12] = codec.lock(firstearn[12]*codec.unlock(salamandercount));
                long a = 10*salamanderfirstcost;
                for(long k = 0;k < codec.unlock(salamandercount);k++) {
                    a = (long) (a * 1.1);
                }
                totalcost[12] = codec.lock(a);
                sumgrass = sumgrass + codec.unlock(totalearn[12]);
                item[12] = salamandercount;
            }else {

                // Preference keys are shifted by one: row i is stored as "item" + (i - 1), and buy
                // uses the same mapping.
                long owneditem = codec.unlock(data.getString("item" + (i - 1), codec.lock(0)));
                totalearn[i] = codec.lock(firstearn[i] * owneditem);
                // Base price is ten times the earning, times 2 for slots 3–5, 10 for 6–8, 20 for
                // 9–11; slot 6 starts at 10*100*10 = 10000.
                long a = 10 * firstearn[i];
                if (i >= 9) {
                    a = a * 20;
                } else if (i >= 6) {
                    a = a * 10;
                } else if (i >= 3) {
                    a = a * 2;
                }
                // Each owned unit raises the price 10% and truncates, e.g. slot 1: 10, 11, 12
                // (12.1 cut down).
                for (long k = 0; k < owneditem; k++) {
                    a = (long) (a * 1.1);
                }
                totalcost[i] = codec.lock(a);
                sumgrass += codec.unlock(totalearn[i]);
                item[i] = codec.lock(owneditem);
            }
        }
        // The recomputed total is saved before reloaddata is called on the activity.
        kpsgrass = codec.lock(sumgrass);
        data.edit().putString("kpsgrass",kpsgrass).apply();
        activity.reloaddata();
        reloadshopmessage();
        // The buying flag is set before buy and reset at its end, blocking a second concurrent
        // purchase.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {//アイテムクリック時
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(!buying) {
                    buying = true;
                    buy(position);
                }
            }
        });
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upgradesalamander();
            }
        });
        // The flag is saved first, so this one-time grant runs only once per stored preferences.
        Boolean alreadybackmoney = data.getBoolean("alreadybackmoneyboolean",false);
        if(!alreadybackmoney){
            data.edit().putBoolean("alreadybackmoneyboolean",true).apply();
            // Keys item5–item7 are rows 6–8; each pays its stored price times the owned count, the
            // count capped at 10, e.g. 3 owned at the 1000000 default gives 3000000.
            String[] tempmoney = {data.getString("itemmoney5",codec.lock(1000000)),data.getString("itemmoney6",codec.lock(10000000)),data.getString("itemmoney7",codec.lock(100000000))};
            String[] tempitem = {data.getString("item5","8904"),data.getString("item6","8904"),data.getString("item7","8904")};
            long totalgetmoney = 0;
            for(int i = 0;i < 3;i ++){
                if(codec.unlock(tempitem[i])>=10){
                    totalgetmoney+=codec.unlock(tempmoney[i])*10;
                }else if(codec.unlock(tempitem[i])>0) {
                    totalgetmoney += codec.unlock(tempmoney[i]) * codec.unlock(tempitem[i]);
                }
                // After the last of the three items, the sum is added to the stored grass.
                if(i == 2){
                    String grass = data.getString("grass","8904");
                    String a = codec.lock(codec.unlock(grass)+totalgetmoney);
                    for(int j=0;j<100;j++){
                        data.edit().putString("grass",a).apply();
                    }
                }
            }
            // Shown even when the total is zero.
            toast("UPDATE: "+totalgetmoney+" GET!");
            activity.reloaddata();
        }
    }
    private void upgradesalamander(){
        //ユーザーIDを決定
        long a = data.getInt("userid",-1)*1000+71L;
        // The shown ID is (userid*1000 + 71)*3 written in octal digits and read as decimal, e.g.
        // userid 5 gives 15213, shown as 35555.
        long userid = Long.parseLong(Long.toOctalString(a*3));
        final EditText editname = new EditText(getActivity());//テキストボックで表示
        // Numeric input only, so the text reaches Long.parseLong as digits.
        editname.setInputType(InputType.TYPE_CLASS_NUMBER);
        editname.setHintTextColor(getResources().getColor(android.R.color.darker_gray));   // HINTの色
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        if(language == 0){
            editname.setHint("「【草刈り用】☆コード」を入力");
            dialog.setTitle("サンショウウオコラボ！");
            dialog.setMessage(
                    "〇サンショウウオ放置ゲームのメインキャラクター「ウーパーサンショウウオ」が草刈り放置ゲームに来た！\n" +
                            "ウーパーサンショウウオは☆の数に応じて生産効率が倍増するよ！☆はサンショウウオ放置ゲームで手に入る「【草刈り用】☆コード」をここで入力することで増やせるよ！また、このコラボは永久的です。\n" +
                            "※サンショウウオ放置ゲームで一番下記のユーザーIDを入力する必要になります。\n" +
                            "【サンショウウオ放置ゲームのみで有効】ユーザーID:" + userid);
            dialog.setPositiveButton("コードを送信", new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int which ){
                    // Empty input or more than 18 digits is rejected; any 18-digit number fits in
                    // a long.
                    if (editname.length()==0) {
                        toast("コードの送信に失敗");
                    }else if(editname.length()>18){
                        toast("コードの送信に失敗");
                    }else{
                        try {
                            // Parse or decode failures surface as a toast with the exception text.
                            long inputcode = Long.parseLong(editname.getText().toString());
                            upgradesalamander2(inputcode);
                        }catch (Exception e){
                            toast("エラー:"+e);
                        }
                    }
                }
            });
            // The close button only dismisses the dialog.
            dialog.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int which ){
                }
            });
        }else if(language == 1){
            editname.setHint("Enter 【GrassLeft】☆Code");
            dialog.setTitle("Salamander Collaboration!");
            dialog.setMessage(
                    "Grass left has collaborated with Salamander Left!\n" +
                    "～～Collaboration Content～～\n" +
                    "〇Wooper Salamander came here to help you!\n" +
                    "You can buy Wooper Salamander from shop!\n" +
                    "Wooper Salamander's GPS doubles relating to amount of stars.\n" +
                    "You can get stars from Salamander Left by entering 【GrassLeft】☆Code here\n" +
                    "※You can get 【GrassLeft】☆Code by meeting the conditions.\n" +
                    "※When you increase the star, the GPS of salamander's you have bought before will also increase.※This collaboration is infinite.\n" +
                    "※You can check more details about this from OPTION" +
                    "※You need to enter USERID bottom of this text in Salamander Left in order to get 【GrassLeft】☆Code\n" +
                    "【Available only in Salamander Left】USERID:" + userid);
            dialog.setPositiveButton("Send Code", new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int which ){
                    if (editname.length()==0) {
                        toast("Failed to send code.");
                    }else if(editname.length()>18){
                        toast("Failed to send code.");
                    }else{
                        try {
                            long inputcode = Long.parseLong(editname.getText().toString());
                            upgradesalamander2(inputcode);
                        }catch (Exception e){
                            toast("Error:"+e);
                        }
                    }
                }
            });
            dialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int which ){
                }
            });
        }
        // The same text box is attached for both languages; for any other language value the
        // dialog has no title or buttons.
        dialog.setView(editname);
        dialog.show();
    }
    private void upgradesalamander2(long inputcode){
        try {
            //入力コードを8進数として読み、ユーザーIDの分を取り除いて☆の数に戻す
            String str2Long = "" + inputcode;
            // Reverses the ID scheme with the rank squared added: digits read as octal, divided by
            // 3, minus 71 and userid*1000, then the square root truncated. For userid 5, code
            // 35635 is octal 15261, /3 = 5087, minus 5071 = 16, giving rank 4. A digit 8 or 9
            // throws and goes to the catch.
            long inputcode2 = Long.parseLong(str2Long, 8) / 3;
            long inputrank = (int) (Math.sqrt(inputcode2 - 71 * 1 - data.getInt("userid", -1) * 1000));
            // Only a rank above the current one and at most 9 is accepted; equal or lower codes
            // change nothing.
            if (inputrank > codec.unlock(salamanderrank) && inputrank < 10) {
                salamanderrank = codec.lock(inputrank);
                data.edit().putString("salamanderrank", salamanderrank).apply();
                if (language == 0) {
                    toast("☆の数が増えました！");
                } else if (language == 1) {
                    toast("Star increased!");
                }
                MainActivity activity = (MainActivity) getActivity();
                // Called only after the new rank has been saved.
                activity.shop(null);
            } else {
                if (language == 0) {
                    toast("☆の数は変わりませんでした。");
                } else if (language == 1) {
                    toast("Nothing changed.");
                }
            }
        }catch (Exception e){
            if (language == 0) {
                toast("コードの送信に失敗");
            } else if (language == 1) {
                toast("Failed to send code.");
            }
        }
    }
    private void buy(int position){
        if(position == 0){//フィーバータイムを選択時
            // Both values are re-read from preferences rather than taken from those loaded in
            // onViewCreated.
            diamond = data.getString("diamond","8904");
            fevertime = data.getString("fevertime","8904");
            if(codec.unlock(diamond)>0){//持ってたら
                diamond = codec.lock(codec.unlock(diamond)-1);
                fevertime = codec.lock(codec.unlock(fevertime)+60);//60秒足す
                data.edit().putString("fevertime", fevertime).apply();
                data.edit().putString("diamond", diamond).apply();
                // The new diamond count is also written to Firebase under user/<userid>/diamond.
                FirebaseDatabase.getInstance().getReference("user").child(""+data.getInt("userid",-1)).child("diamond").setValue(codec.unlock(diamond));
            }
        }else if(position>=1){
            String grass = data.getString("grass","8904");
            // Grass is read from preferences and compared with the current price; when short,
            // nothing changes.
            if(codec.unlock(grass) >= codec.unlock(totalcost[position])){
                data.edit().putString("grass",codec.lock(codec.unlock(data.getString("grass","8904"))-codec.unlock(totalcost[position]))).apply();
                // Both the row's output and the total grow by one unit's earning.
                totalearn[position] = codec.lock(codec.unlock(totalearn[position])+firstearn[position]);
                kpsgrass = codec.lock(codec.unlock(kpsgrass)+firstearn[position]);
                if(position == 12){//サンショウウオを買ってたら
                    salamandercount = codec.lock(codec.unlock(salamandercount)+1);
                    data.edit().putString("salamandercount",salamandercount).apply();
                }else {//それ以外なら通常通り
                    this.item[position] = codec.lock(codec.unlock(this.item[position]) + 1);
                    // Uses the same key shift as onViewCreated so a reopened shop sees the new
                    // count.
                    data.edit().putString("item" + (position - 1), this.item[position]).apply();
                }
                long a = codec.unlock(totalcost[position]);
                // Same 10% truncated step as the loop in onViewCreated, so the price matches after
                // a reload, e.g. 11 becomes 12.
                a = (long) (a * 1.1);
                totalcost[position]=codec.lock(a);
                data.edit().putString("kpsgrass",kpsgrass).apply();
            }
        }
        // Runs whether or not a purchase happened, and buying is cleared only after the texts are
        // rebuilt.
        MainActivity activity = (MainActivity) getActivity();
        activity.reloaddata();
        reloadshopmessage();
        buying = false;
    }
    private void showlist(){
        // Between onStop and onStart the list is not touched.
        if(!stopped) {//fragmentが開いてるなら
            if (firstshow) {//初回のみアダプタを作る
                firstshow = false;
                // Built once from these arrays; later calls only rewrite the same array objects
                // and notify.
                adapter = new CustomListAdapter(getActivity(), shopname, null, shopimage, -1, language, true, shopmessage);
                list.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
                list.invalidateViews();
            }
        }
    }
    @Override
    public void onStart(){
        super.onStart();
        stopped = false;
    }
    @Override
    public void onStop(){
        super.onStop();
        stopped = true;
    }
    /**
     * Static, so a toast from any instance cancels the previous one instead of queueing behind it.
     */
    private static Toast lastToast;
    public void toast(String str){
        if(lastToast!=null){
            lastToast.cancel();
        }
        // Uses the application context, but getActivity() must still be non-null here.
        Toast toast=Toast.makeText(getActivity().getApplicationContext(),str,Toast.LENGTH_SHORT);
        toast.show();
        lastToast = toast;
    }
}
