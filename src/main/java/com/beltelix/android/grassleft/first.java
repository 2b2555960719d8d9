/*
 * Runs the launch checks as a chain in which each step either stops with a blocking dialog or
 * calls the next: transferin, transferout, version, newplayer, then startgame. The steps that need
 * the server each read one value with a single-value listener and go on only from its
 * onDataChange, so the order is kept by nesting the callbacks. All steps share the preferences in
 * data and the language field. transferin can rewrite both before the later steps read them.
 */
package com.beltelix.android.grassleft;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * The launcher: brings in a transferred player's data, stops a device whose data was transferred
 * out, checks the version, gives a new player an id, then starts the game.
 */
public class first extends AppCompatActivity {

    /**
     * Shared by every instance so that a new message can cancel the one still on screen.
     */
    private static Toast t;
    SharedPreferences data;
    /**
     * Chooses the texts: 0 shows Japanese and 1 shows English. Any other value leaves the dialogs
     * without title, message or button.
     */
    int language;
    FirebaseDatabase database = FirebaseDatabase.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        data = PreferenceManager.getDefaultSharedPreferences(this);
        language = data.getInt("language", 0);
        transferin();
    }

    //機種変更IDが入力されていたら、そのデータを引き継ぐ(有効期限は発行から24時間)
    private void transferin() {
        // -1 means no ID was typed in, so the import is skipped.
        final int dtid = data.getInt("datatransferid", -1);
        if (dtid == -1) {
            transferout();
            return;
        }
        // Removed before the server answers so that each typed ID is tried only once; a failed
        // attempt is not repeated on the next launch.
        data.edit().remove("datatransferid").apply();
        final DatabaseReference dtRef = database.getReference("datatransfer").child("" + dtid);
        dtRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Boolean available = dataSnapshot.child("available").getValue(Boolean.class);
                Long timestamp = dataSnapshot.child("timestamp").getValue(Long.class);
                // The ID must still be marked available and be younger than 86400000 ms (24 h). A
                // timestamp 25 h old gives a difference of 90000000 ms and fails, as does an ID
                // with no node, whose available is null.
                if (available != null && available && System.currentTimeMillis() - timestamp < 86400000L) {
                    SharedPreferences.Editor editor = data.edit();
                    editor.putInt("userid", dataSnapshot.child("userid").getValue(int.class));
                    editor.putInt("language", dataSnapshot.child("language").getValue(int.class));
                    editor.putInt("bmailid", dataSnapshot.child("bmailid").getValue(int.class));
                    editor.putBoolean("alreadybackmoneyboolean", dataSnapshot.child("alreadybackmoneyboolean").getValue(Boolean.class));
                    editor.putBoolean("giftforson", dataSnapshot.child("giftforson").getValue(Boolean.class));
                    // These values are kept as strings in the preferences, so they are copied as
                    // strings; the loop below copies item0 to item10, eleven entries.
                    String[] keys = {"name", "grass", "kpsgrass", "diamond", "fevertime", "salamanderrank", "salamandercount", "repeatday", "allday", "peopletimesec"};
                    for (String key : keys) {
                        editor.putString(key, dataSnapshot.child(key).getValue(String.class));
                    }
                    for (int i = 0; i < 11; i++) {
                        editor.putString("item" + i, dataSnapshot.child("item" + i).getValue(String.class));
                    }
                    // Drops any ID this install had issued itself, so transferout no longer blocks
                    // it after the import.
                    editor.remove("beforedatatransferid").apply();
                    // Re-read so that the later dialogs use the imported player's language.
                    language = data.getInt("language", 0);
                    // Marks the ID as used, so a second install that enters it fails the check
                    // above.
                    dtRef.child("available").setValue(false);
                } else {
                    if (language == 0) {
                        toast("機種変更に失敗しました。IDが間違っているか、有効期限が切れています。");
                    } else if (language == 1) {
                        toast("Failed to transfer the data. The ID is wrong or has expired.");
                    }
                }
                // Runs after success and after failure alike, so a bad ID still lets the game
                // start.
                transferout();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    //機種変更IDを発行した端末では、再インストールするまで遊べない
    private void transferout() {
        // Set on an install that has issued a transfer ID; while it is present, the game is never
        // started from here.
        int beforeid = data.getInt("beforedatatransferid", -1);
        if (beforeid == -1) {
            version();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(first.this);
        DialogInterface.OnClickListener contact = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://forms.example/bug-report")));
                // Clicking the button closes the dialog, so it is built again to keep this install
                // blocked after the form opens.
                transferout();
            }
        };
        if (language == 0) {
            builder.setTitle("機種変更")
                    .setMessage("このデータは別の端末に引き継がれます。\n機種変更ID:" + beforeid + "\n有効期限は発行してから24時間です。\nこの端末ではアプリを再インストールしない限り草刈り放置ゲームを遊ぶことはできません。\n24時間が経過しても引き継ぎが終わっていない場合はご連絡ください。")
                    .setPositiveButton("連絡する", contact);
        } else if (language == 1) {
            builder.setTitle("Model Change")
                    .setMessage("This data is being transferred to another phone.\nTransfer ID:" + beforeid + "\nThis ID is available for only 24 hours.\nYou can not play Grass Left in this phone anymore unless you install again.\nContact us when you could not transfer successfully.")
                    .setPositiveButton("Contact us", contact);
        }
        // Not cancelable, so the back key cannot close it and get past the block.
        builder.setCancelable(false).show();
    }

    private void version() {
        database.getReference("version").child("data").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                int server = dataSnapshot.getValue(int.class);
                // 13 is used when no version has been stored.
                int version = data.getInt("version", 13);
                // Accepts the stored version and the two below it: with 13 stored, the server
                // values 13, 12 and 11 pass, while 10 or 14 shows the update dialog.
                if (server == version || server == version - 1 || server == version - 2) {
                    newplayer();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(first.this);
                    if (language == 0) {
                        builder.setTitle("アップデート")
                                .setMessage("新しいバージョンがあります。アプリをアップデートしてください。");
                    } else if (language == 1) {
                        builder.setTitle("Update")
                                .setMessage("A new version is available. Please update the app.");
                    }
                    builder.setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Closing the launcher here means the game is not started.
                                    finish();
                                }
                            })
                            .show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    //新しいプレイヤーにはサーバーの通し番号からユーザーIDを割り当てる
    private void newplayer() {
        // A player who already has an id, whether new or imported, goes straight to the game.
        if (data.getInt("userid", -1) != -1) {
            startgame();
            return;
        }
        final DatabaseReference countRef = database.getReference("usercount");
        countRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Integer count = dataSnapshot.getValue(Integer.class);
                // An empty counter gives id 1; a counter of 1 gives 2, so the second install
                // becomes player 2.
                int userid = (count == null ? 0 : count) + 1;
                // Writes the new count back, so the next new player gets the following number.
                countRef.setValue(userid);
                data.edit().putInt("userid", userid).apply();
                startgame();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    //動いていたゲーム画面を置き換えて始める
    private void startgame() {
        Intent intent = new Intent(first.this, MainActivity.class);
        // CLEAR_TASK with NEW_TASK empties the task first, so back does not return to this
        // launcher or to an older game screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public void toast(String x) {
        // Cancelling the earlier toast makes a new message replace it instead of waiting behind
        // it.
        if (t != null) {
            t.cancel();
        }
        t = Toast.makeText(getApplicationContext(), x, Toast.LENGTH_SHORT);
        t.show();
    }
}
