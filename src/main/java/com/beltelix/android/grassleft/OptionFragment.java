/*
 * Builds the options screen of the game and carries out its five actions: open two web pages,
 * report a bug or move data between devices, switch the display language, and change the player's
 * nickname. onViewCreated reads the language and current name from the default SharedPreferences,
 * relabels the rows in English when language is 1, and wires each button to one private method.
 * Data moves and name changes go through the Firebase Realtime Database; each first reads one key
 * once and writes only when that key holds no value. The fields data, language and name must be
 * set by onViewCreated before any action runs, because every action reads them.
 */
package com.beltelix.android.grassleft;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.security.SecureRandom;

/**
 * Japanese text is the default throughout; each dialog is built in Japanese for language 0 and in
 * English for language 1, with the same logic in both branches.
 */
public class OptionFragment extends Fragment {

    /**
     * Default SharedPreferences of the activity, assigned in onViewCreated; source of every value
     * uploaded for a transfer and store for the new name and transfer ID.
     */
    SharedPreferences data;
    /**
     * 0 selects Japanese texts and 1 selects English; any other value leaves the layout texts as
     * they are and makes report and readytodt show nothing.
     */
    int language;
    /**
     * Nickname currently held by this player; "unknown" means no name is reserved in the shared
     * name list, so there is nothing to release on a change.
     */
    String name = "unknown";
    /**
     * Transfer ID in use by datatransfersetting; a field so the asynchronous listener can read the
     * ID that was chosen before the query.
     */
    int dtid;
    FirebaseDatabase dtdatabase = FirebaseDatabase.getInstance();
    /**
     * Root "datatransfer" node; each transfer ID becomes a child holding a copy of the player's
     * saved data.
     */
    DatabaseReference dtRef = dtdatabase.getReference("datatransfer");
    FirebaseDatabase userdatabase = FirebaseDatabase.getInstance();
    /**
     * Root "user" node; holds the "namelist" index from nickname to user id and one child per user
     * id.
     */
    DatabaseReference userRef = userdatabase.getReference("user");
    TextView mail1title,mail2title,mail3title,mail4title,mail5title,mail1message,mail2message,mail3message,mail4message,mail5message;
    /**
     * Name typed in the change dialog, kept in a field so the database callback can read it after
     * the click handler has returned.
     */
    String kname;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_option, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Preferences and language are read here, not in a constructor, because getActivity() is
        // only available once the fragment is attached.
        data = PreferenceManager.getDefaultSharedPreferences(getActivity());
        language = data.getInt("language", 0);
        name = data.getString("name","unknown");

        mail1title = (TextView) view.findViewById(R.id.mail1title);
        mail2title = (TextView) view.findViewById(R.id.mail2title);
        mail3title = (TextView) view.findViewById(R.id.mail3title);
        mail4title = (TextView) view.findViewById(R.id.mail4title);
        mail5title = (TextView) view.findViewById(R.id.mail5title);
        mail1message = (TextView) view.findViewById(R.id.mail1message);
        mail2message = (TextView) view.findViewById(R.id.mail2message);
        mail3message = (TextView) view.findViewById(R.id.mail3message);
        mail4message = (TextView) view.findViewById(R.id.mail4message);
        mail5message = (TextView) view.findViewById(R.id.mail5message);

        // The layout's own texts serve language 0, so only the English case needs to overwrite
        // them.
        if (language == 1){
            mail1title.setText("See Twitter");
            mail2title.setText("Same kind app SalamanderLeft");
            mail3title.setText("Report bugs OR Model Change");
            mail4title.setText("Language(言語変更)");
            mail5title.setText("Change Name");
            mail1message.setText("You can get new information about ExampleStudio!");
            mail2message.setText("SalamanderLeft is our recently released app.");
            mail3message.setText("You can report bugs or transfer this data to another phone.");
            mail4message.setText("英語→日本語　English→Japanese");
            mail5message.setText("Change Name");

        }

        // Each listener only forwards to a private method, so all button behaviour lives in the
        // methods below.
        view.findViewById(R.id.btwitter).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                twitter();
            }
        });
        view.findViewById(R.id.breview).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                review();
            }
        });
        view.findViewById(R.id.breport).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                report();
            }
        });
        view.findViewById(R.id.bchangelanguage).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                changelanguage();
            }
        });
        view.findViewById(R.id.bchangename).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                changename();
            }
        });
    }

    /**
     * Opens a fixed web page through an ACTION_VIEW intent, letting the system choose a browser or
     * app that handles the link.
     */
    private void twitter() {
        Uri uri = Uri.parse("https://twitter.com/ExampleStudioApps");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);

    }

    /**
     * Opens the store listing of another app through ACTION_VIEW, the same way as twitter().
     */
    private void review(){
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.android.salamanderleft");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);


    }
    /**
     * Offers a choice between a bug report form and the device transfer dialog; the positive
     * button opens the form in a browser and the negative button moves on to readytodt.
     */
    private void report() {
        if (language == 0) {
            AlertDialog.Builder b1 = new AlertDialog.Builder(getActivity());
            b1.setTitle("不具合報告・機種変更");
            b1.setMessage("不具合を報告する際は「不具合報告」\n機種変更をする際は「機種変更」");
            b1.setPositiveButton("不具合報告", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Uri uri = Uri.parse("https://forms.example/bug-report");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
            b1.setNegativeButton("機種変更", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    readytodt();
                }
            });
            b1.show();
        }
        else if (language == 1){
            AlertDialog.Builder b1 = new AlertDialog.Builder(getActivity());
            b1.setTitle("Report Bug OR Model Change");
            b1.setMessage("Press the button");
            b1.setPositiveButton("Report bug", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Uri uri = Uri.parse("https://forms.example/bug-report");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
            b1.setNegativeButton("Model Change", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    readytodt();
                }
            });
            b1.show();
        }

    }

    /**
     * Shows the transfer dialog: enter an existing transfer ID to receive data on this device, or
     * issue a new ID to send this device's data elsewhere.
     */
    private void readytodt(){
        if (language == 0) {
            final EditText editname = new EditText(getActivity());
            // A numeric keyboard limits typing to digits, so the value can be passed straight to
            // Integer.parseInt below.
            editname.setInputType(InputType.TYPE_CLASS_NUMBER);
            editname.setHintTextColor(getResources().getColor(android.R.color.darker_gray));
            editname.setHint("ID");
            AlertDialog.Builder b1 = new AlertDialog.Builder(getActivity());
            b1.setView(editname);
            b1.setTitle("機種変更");
            b1.setMessage("前のデータをこの端末に引き継ぐ場合は下の入力欄に「機種変更ID」を入力し、「機種変更」を押してください。\n" +
                      "※注意:「機種変更」すると、この端末に入っていた草刈り放置ゲームのデータは消えます。\n" +
                      "今のデータを別端末に引き継ぐ場合は下の「機種変更ID発行」を押してください。\n" +
                      "※注意1:機種変更IDの有効期限は発行してから24時間後です。\n" +
                      "※注意2:機種変更IDを発行すると、この端末ではアプリを再インストールしない限り草刈り放置ゲームを遊ぶことはできません。\n" +
                      "※注意3:万が一発行後に24時間以内に別端末に引き継ぐことができない場合(発行後に別端末を失くしてしまった等)は、機種変更IDをメモっておき、この端末で草刈り放置ゲームを再インストールしてこの端末で機種変更をすることでデータは消えません。\n" +
                      "※注意4:万が一発行してから24時間が経過して引き継ぎが終わっていない場合、ご連絡ください。(発行時に連絡ボタンが表示されます)");

            b1.setPositiveButton("機種変更", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface a, int b) {
                    // An empty field would make parseInt throw, so it is rejected with a toast
                    // instead.
                    if (editname.length() == 0) {
                        toast("入力してください");
                    } else {
                        // Allowing at most 9 digits keeps the number inside int range: 999,999,999
                        // fits, while a 10-digit value such as 9,999,999,999 would overflow
                        // parseInt.
                        if (editname.length() >= 10) {
                            toast("長すぎます");
                        } else {
                            // Only the ID is stored locally here; MainActivity's gofirst() is
                            // called immediately after, so the stored "datatransferid" is what it
                            // has to act on.
                            data.edit().putInt("datatransferid", Integer.parseInt(editname.getText().toString())).apply();
                            ((MainActivity) getActivity()).gofirst();
                        }

                    }
                }
            });
            // Issuing an ID uploads this device's data in datatransfersetting.
            b1.setNeutralButton("機種変更ID発行", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface a, int b) {
                    datatransfersetting();
                }
            });
            b1.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface a, int b) {

                }
            });
            b1.show();
        }
        else if (language == 1){
            final EditText editname = new EditText(getActivity());
            editname.setInputType(InputType.TYPE_CLASS_NUMBER);
            editname.setHintTextColor(getResources().getColor(android.R.color.darker_gray));
            editname.setHint("ID");
            AlertDialog.Builder b1 = new AlertDialog.Builder(getActivity());
            b1.setView(editname);
            b1.setTitle("Model Change");
            b1.setMessage("If you want to transfer data to this phone, enter the transfer ID in below box, and press Model Change\n" +
                            "※:The data that you are playing now will be vanished.\n" +
                            "If you want to transfer this data, press Make Transfer ID\n" +
                            "※1:This ID is available for only 24 hours.\n" +
                            "※2:You can not play Grass Left in this phone anymore unless you install again.\n" +
                            "※3:You should transfer the data to this phone again, if you find you can not transfer data to new phone.\n" +
                            "※4:Contact us when you could not transfer successfully.");

            b1.setPositiveButton("Model Change", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface a, int b) {
                    if (editname.length() == 0) {
                        toast("Enter something");
                    } else {
                        if (editname.length() >= 10) {
                            toast("Too long");
                        } else {
                            // Same rule as the Japanese branch: 1 to 9 digits are stored as
                            // "datatransferid" before gofirst() is called.
                            data.edit().putInt("datatransferid", Integer.parseInt(editname.getText().toString())).apply();
                            ((MainActivity) getActivity()).gofirst();
                        }

                    }
                }
            });
            b1.setNeutralButton("Make Transfer ID", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface a, int b) {
                    datatransfersetting();
                }
            });
            b1.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface a, int b) {

                }
            });
            b1.show();
        }
    }

    /**
     * Picks a transfer ID, confirms that no user id is stored under it, then copies this device's
     * saved progress under that ID with a server timestamp and an "available" flag. If the key is
     * already taken, the method calls itself again to try another ID.
     */
    private void datatransfersetting(){
        // -1 means no ID was issued before on this device; once an ID is issued it is saved as
        // "beforedatatransferid" and reused, so a player who issues again gets the same ID.
        if (data.getInt("beforedatatransferid",-1)==-1) {
            // nextInt(90000000) yields 0 to 89,999,999; adding 10,000,000 gives 10,000,000 to
            // 99,999,999, so the ID always has exactly 8 digits and passes the 9-digit input
            // limit.
            dtid = (new SecureRandom().nextInt(90000000) + 10000000);
        }
        else {
            dtid = data.getInt("beforedatatransferid",-1);
        }

        DatabaseReference newRef = FirebaseDatabase.getInstance().getReference("datatransfer");
        // Reads the single value once, not as a live listener, so the callback runs a single time
        // for this check.
        newRef.child(""+dtid).child("userid").addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // A missing key gives a null Integer, and string concatenation turns it
                        // into the text "null", which is what the next test looks for.
                        String value = ""+dataSnapshot.getValue(int.class);
                        // Only an unused transfer ID is taken; otherwise pick again
                        if (value.equals("null")){
                            // Each value is read from preferences with the same default the rest
                            // of the app would get, so a key that was never saved is still
                            // uploaded.
                            dtRef.child(""+dtid).child("userid").setValue(data.getInt("userid",-1));
                            dtRef.child(""+dtid).child("language").setValue(data.getInt("language",0));
                            dtRef.child(""+dtid).child("bmailid").setValue(data.getInt("bmailid",0));
                            dtRef.child(""+dtid).child("alreadybackmoneyboolean").setValue(data.getBoolean("alreadybackmoneyboolean",false));
                            dtRef.child(""+dtid).child("giftforson").setValue(data.getBoolean("giftforson",true));
                            dtRef.child(""+dtid).child("name").setValue(data.getString("name","unknown"));
                            dtRef.child(""+dtid).child("grass").setValue(data.getString("grass","8904"));
                            dtRef.child(""+dtid).child("kpsgrass").setValue(data.getString("kpsgrass","8904"));
                            dtRef.child(""+dtid).child("diamond").setValue(data.getString("diamond","8904"));
                            dtRef.child(""+dtid).child("fevertime").setValue(data.getString("fevertime","8904"));
                            dtRef.child(""+dtid).child("salamanderrank").setValue(data.getString("salamanderrank","8904"));
                            dtRef.child(""+dtid).child("salamandercount").setValue(data.getString("salamandercount","8904"));
                            dtRef.child(""+dtid).child("repeatday").setValue(data.getString("repeatday","8904"));
                            dtRef.child(""+dtid).child("allday").setValue(data.getString("allday","8904"));
                            dtRef.child(""+dtid).child("peopletimesec").setValue(data.getString("peopletimesec","8904"));
                            // Uploads item0 through item10, eleven entries in all.
                            for (int i = 0;i<11;i++) {
                                dtRef.child(""+dtid).child("item"+i).setValue(data.getString("item"+i,"8904"));
                            }
                            // ServerValue.TIMESTAMP is filled in by the database server, giving
                            // one clock for judging the 24-hour validity stated in the dialog.
                            dtRef.child(""+dtid).child("timestamp").setValue(ServerValue.TIMESTAMP);
                            // Marks the uploaded data as not yet claimed.
                            dtRef.child(""+dtid).child("available").setValue(true);
                            // Saved only after the uploads are issued, so a later press reuses
                            // this ID instead of reserving a new one.
                            data.edit().putInt("beforedatatransferid", dtid).apply();
                            // The callback can arrive after the fragment has left its activity,
                            // when getActivity() returns null and the cast call would fail.
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).gofirst();
                            }
                        }
                        else {
                            // The ID was taken; a fresh call draws again, or reuses the saved ID
                            // if one exists.
                            datatransfersetting();
                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError firebaseError) {
                    }
                });


    }

    /**
     * Flips the stored language between 0 and 1, tells the player in the new language, then starts
     * the first activity so screens are rebuilt with the new setting.
     */
    private void changelanguage(){
        if (language == 0){
            data.edit().putInt("language",1).apply();
            toast("Rebooting...");
        }
        else if (language == 1){
            toast("再起動中...");
            data.edit().putInt("language",0).apply();
        }
        // The application context is used for the intent; the language must already be written
        // before the activity is started.
        Intent intent = new Intent(getActivity().getApplicationContext(), first.class);
        startActivity(intent);
    }

    /**
     * Reserves a nickname in the shared name list and records it for this user; one dialog builder
     * is used for both languages and is shown at the end.
     */
    private void changename(){
        final EditText editname = new EditText(getActivity());
        // Plain text input, unlike the numeric ID field used for transfers.
        editname.setInputType(InputType.TYPE_CLASS_TEXT);
        android.support.v7.app.AlertDialog.Builder b1 = new android.support.v7.app.AlertDialog.Builder(getActivity());
                    b1.setView(editname);
        if (language == 0) {
            b1.setTitle("ニックネーム変更");
            b1.setMessage("他人が不快と感じる名前は設定しないでください。");
            b1.setPositiveButton("登録/変更", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface a, int b) {
                    if (editname.length() == 0) {
                        toast("入力してください");
                    } else {
                        // Names of 24 characters or more are refused, so the longest accepted name
                        // has 23 characters.
                        if (editname.length() >= 24) {
                            toast("長すぎます。(24文字まで)");
                        } else if (editname.getText().toString().matches(".*[./#$\\[\\]].*")) {
                            toast("使えない文字(. / # $ [ ])が入っています。");
                        } else {
                            kname = editname.getText().toString();
                            // Looks up the name once under namelist; the reservation below only
                            // happens if nobody holds it.
                            userRef.child("namelist").child(""+kname).addListenerForSingleValueEvent(
                                    new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {

                                            // As in the transfer check, an absent entry reads as
                                            // the text "null".
                                            String value = ""+dataSnapshot.getValue(int.class);
                                            // The name is free only if no user id is stored under it
                                            if (value.equals("null")){
                                                // Claims the name by storing this player's user id
                                                // under it, then saves it locally and on the user's
                                                // own record.
                                                userRef.child("namelist").child(""+kname).setValue(data.getInt("userid",-1));
                                                data.edit().putString("name", kname).apply();
                                                userRef.child(""+data.getInt("userid",-1)).child("name").setValue(kname);
                                                // The previous name is released from the list so
                                                // others can take it; "unknown" was never reserved
                                                // and is skipped.
                                                if (!name.equals("unknown")){
                                                    userRef.child("namelist").child(""+name).setValue(null);
                                                }
                                                // Updated after the old name is released, because
                                                // the release above needs the old value.
                                                name = kname;
                                                if (getActivity() != null) {
                                                    ((MainActivity) getActivity()).reloaddata();
                                                }
                                                FirebaseDatabase newdatabase = FirebaseDatabase.getInstance();
                                                DatabaseReference newRef = newdatabase.getReference("ranking");
                                                // Reads this user's ranking grass value to see
                                                // whether a ranking entry exists.
                                                newRef.child(""+data.getInt("userid",-1)).child("grass").addListenerForSingleValueEvent(
                                                        new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(DataSnapshot dataSnapshot) {

                                                                // long.class matches how the grass value is read
                                                                // from the ranking; a missing entry again turns into
                                                                // the text "null".
                                                                String value = ""+dataSnapshot.getValue(long.class);
                                                                // Update the ranking name only if the user is ranked
                                                                if (!value.equals("null")){
                                                                    FirebaseDatabase.getInstance().getReference("ranking")
                                                                            .child(""+data.getInt("userid",-1)).child("name").setValue(name);
                                                                }

                                                            }

                                                            @Override
                                                            public void onCancelled(DatabaseError firebaseError) {
                                                            }
                                                        });
                                            }
                                            else {
                                                // Clears the field so the player can try another
                                                // name in the same dialog session.
                                                editname.setText("");
                                                toast("既に登録されています。");
                                            }

                                        }

                                        @Override
                                        public void onCancelled(DatabaseError firebaseError) {

                                        }
                                    });



                        }

                    }
                }
            });
            b1.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface a, int b) {

                }
            });
        }
        else if (language == 1) {
            b1.setTitle("Changing name");
            b1.setMessage("Do not set your name that can make other players feel bad.");
            b1.setPositiveButton("Change", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface a, int b) {
                    if (editname.length() == 0) {
                        toast("Please enter.");
                    } else {
                        if (editname.length() >= 24) {
                            toast("Too long! (<24)");
                        } else if (editname.getText().toString().matches(".*[./#$\\[\\]].*")) {
                            toast("It has letters that can't be used (. / # $ [ ]).");
                        } else {
                            // From here the English branch repeats the checks and reservation
                            // steps of the Japanese branch.
                            kname = editname.getText().toString();
                            userRef.child("namelist").child(""+kname).addListenerForSingleValueEvent(
                                    new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {

                                            String value = ""+dataSnapshot.getValue(int.class);
                                            // The name is free only if no user id is stored under it
                                            if (value.equals("null")){
                                                // Claims the name under namelist with this player's
                                                // user id, then stores it locally and on the user
                                                // record.
                                                userRef.child("namelist").child(""+kname).setValue(data.getInt("userid",-1));
                                                data.edit().putString("name", kname).apply();
                                                userRef.child(""+data.getInt("userid",-1)).child("name").setValue(kname);
                                                if (!name.equals("unknown")){
                                                    userRef.child("namelist").child(""+name).setValue(null);
                                                }
                                                name = kname;
                                                if (getActivity() != null) {
                                                    ((MainActivity) getActivity()).reloaddata();
                                                }
                                            }
                                            else {
                                                editname.setText("");
                                                toast("It is already used.");
                                            }

                                        }

                                        @Override
                                        public void onCancelled(DatabaseError firebaseError) {

                                        }
                                    });



                        }

                    }
                }
            });
            b1.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface a, int b) {

                }
            });
        }
        b1.show();
    }

    /**
     * Static so one toast is shared by every instance; a new message replaces the current one
     * instead of waiting behind it.
     */
    private static Toast t;
    public void toast(String message) {
        // Cancelling first keeps rapid taps from stacking toasts on screen.
        if (t != null) {
            t.cancel();
        }
        t = Toast.makeText(getActivity().getApplicationContext(), message , Toast.LENGTH_SHORT);
        t.show();

    }



}
