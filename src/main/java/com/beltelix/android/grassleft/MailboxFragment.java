/*
 * Keeps a five-slot mailbox of announcements in the default shared preferences, and lets each new
 * message be opened once for a diamond gift. onViewCreated picks the announcement node for the
 * language and calls checkmail, which reads that node once from Firebase. When its id is new,
 * finishloadmail shifts every slot down and puts the message, unread, in slot 1. show redraws all
 * slots from preferences. Tapping an unread slot shows its text, adds its gift to the diamonds,
 * saves them through saveend and marks the slot read.
 */
package com.beltelix.android.grassleft;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class MailboxFragment extends Fragment {

    SharedPreferences data;
    int language;
    DatabaseReference mailRef;
    /**
     * Hold the fetched announcement between onDataChange and finishloadmail, which writes them
     * into slot 1.
     */
    String mailtitle;
    String mailmessage;
    int mailgift;
    TextView mail1title;
    TextView mail2title;
    TextView mail3title;
    TextView mail4title;
    TextView mail5title;
    TextView mail1message;
    TextView mail2message;
    TextView mail3message;
    TextView mail4message;
    TextView mail5message;
    ImageView mail1icon;
    ImageView mail2icon;
    ImageView mail3icon;
    ImageView mail4icon;
    ImageView mail5icon;
    /**
     * Per-slot flags that show mirrors from preferences: true means opened or empty, false means
     * unread with an unclaimed gift. The mailN methods act only on false.
     */
    Boolean mail1check = true;
    Boolean mail2check = true;
    Boolean mail3check = true;
    Boolean mail4check = true;
    Boolean mail5check = true;
    FirebaseDatabase maildatabase = FirebaseDatabase.getInstance();
    /**
     * Created in the constructor and used to turn the stored diamond string into a long and back.
     */
    private lock lock;
    String diamond = "8904";

    public MailboxFragment() {
        lock = new lock();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_mailbox, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        data = PreferenceManager.getDefaultSharedPreferences(getActivity());
        language = data.getInt("language", 0);
        diamond = data.getString("diamond", "8904");

        // Only languages 0 and 1 select a node, jp or en under announcement.
        if (language == 0) {
            mailRef = maildatabase.getReference("announcement").child("jp");
        } else if (language == 1) {
            mailRef = maildatabase.getReference("announcement").child("en");
        }

        mail1title = (TextView)view.findViewById(R.id.mail1title);
        mail2title = (TextView)view.findViewById(R.id.mail2title);
        mail3title = (TextView)view.findViewById(R.id.mail3title);
        mail4title = (TextView)view.findViewById(R.id.mail4title);
        mail5title = (TextView)view.findViewById(R.id.mail5title);
        mail1message = (TextView)view.findViewById(R.id.mail1message);
        mail2message = (TextView)view.findViewById(R.id.mail2message);
        mail3message = (TextView)view.findViewById(R.id.mail3message);
        mail4message = (TextView)view.findViewById(R.id.mail4message);
        mail5message = (TextView)view.findViewById(R.id.mail5message);
        mail1icon = (ImageView)view.findViewById(R.id.mail1icon);
        mail2icon = (ImageView)view.findViewById(R.id.mail2icon);
        mail3icon = (ImageView)view.findViewById(R.id.mail3icon);
        mail4icon = (ImageView)view.findViewById(R.id.mail4icon);
        mail5icon = (ImageView)view.findViewById(R.id.mail5icon);

        // Runs after the views are found, because both of its outcomes end in show, which writes
        // to them.
        checkmail();

        view.findViewById(R.id.bmail1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mail1();
            }
        });
        view.findViewById(R.id.bmail2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mail2();
            }
        });
        view.findViewById(R.id.bmail3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mail3();
            }
        });
        view.findViewById(R.id.bmail4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mail4();
            }
        });
        view.findViewById(R.id.bmail5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mail5();
            }
        });
    }
        private void checkmail(){
            // A single read, not a lasting listener, so an announcement published while the screen
            // is open appears only the next time the view is created.
            mailRef.addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // Any id that differs from the stored one, higher or lower, counts as a new
                    // message; 0 is the stored default before any message was saved.
                    int exsitsmailid = dataSnapshot.child("id").getValue(int.class);
                    int storagemailid = data.getInt("bmailid",0);

                    if(exsitsmailid != storagemailid){
                        // The id is stored before the slots are shifted, so reopening the screen
                        // does not insert the same announcement twice.
                        data.edit().putInt("bmailid",exsitsmailid).apply();
                        mailtitle = dataSnapshot.child("title").getValue(String.class);
                        mailmessage = dataSnapshot.child("message").getValue(String.class);
                        mailgift = dataSnapshot.child("gift").getValue(int.class);

                        finishloadmail();
                    }else{
                        show();
                    }
                }
                // On a cancelled read nothing is stored and show is not called, so the slots keep
                // their layout text.
                @Override
                public void onCancelled(DatabaseError error) {
                }
            });
        }

    /**
     * Each field group is shifted from slot 5 down to slot 2 before slot 1 is written, so every
     * slot is read before it is overwritten: slots A, B, C, D, E become new, A, B, C, D, and E is
     * dropped. apply updates the in-memory preferences at once, so each later read sees the write
     * before it.
     */
    private void finishloadmail(){
        data.edit().putString("mail5titletext",""+data.getString("mail4titletext","")).apply();
        data.edit().putString("mail4titletext",""+data.getString("mail3titletext","")).apply();
        data.edit().putString("mail3titletext",""+data.getString("mail2titletext","")).apply();
        data.edit().putString("mail2titletext",""+data.getString("mail1titletext","")).apply();
        data.edit().putString("mail1titletext",mailtitle).apply();

        data.edit().putString("mail5messagetext",""+data.getString("mail4messagetext","")).apply();
        data.edit().putString("mail4messagetext",""+data.getString("mail3messagetext","")).apply();
        data.edit().putString("mail3messagetext",""+data.getString("mail2messagetext","")).apply();
        data.edit().putString("mail2messagetext",""+data.getString("mail1messagetext","")).apply();
        data.edit().putString("mail1messagetext",mailmessage).apply();

        data.edit().putInt("mail5gift",data.getInt("mail4gift",0)).apply();
        data.edit().putInt("mail4gift",data.getInt("mail3gift",0)).apply();
        data.edit().putInt("mail3gift",data.getInt("mail2gift",0)).apply();
        data.edit().putInt("mail2gift",data.getInt("mail1gift",0)).apply();
        data.edit().putInt("mail1gift",mailgift).apply();

        // Missing flags default to true, so slots that never held a message count as opened; the
        // new message starts as false, unread with its gift unclaimed.
        data.edit().putBoolean("mail5check",data.getBoolean("mail4check",true)).apply();
        data.edit().putBoolean("mail4check",data.getBoolean("mail3check",true)).apply();
        data.edit().putBoolean("mail3check",data.getBoolean("mail2check",true)).apply();
        data.edit().putBoolean("mail2check",data.getBoolean("mail1check",true)).apply();
        data.edit().putBoolean("mail1check",false).apply();

        show();
    }

    /**
     * Reads all text and flags from preferences rather than from fields, so it reflects both a
     * fresh load and any slot just marked read.
     */
    private void show(){
        mail1title.setText(data.getString("mail1titletext",""));
        mail2title.setText(data.getString("mail2titletext",""));
        mail3title.setText(data.getString("mail3titletext",""));
        mail4title.setText(data.getString("mail4titletext",""));
        mail5title.setText(data.getString("mail5titletext",""));
        mail1message.setText(data.getString("mail1messagetext",""));
        mail2message.setText(data.getString("mail2messagetext",""));
        mail3message.setText(data.getString("mail3messagetext",""));
        mail4message.setText(data.getString("mail4messagetext",""));
        mail5message.setText(data.getString("mail5messagetext",""));
        mail1check = data.getBoolean("mail1check",true);
        mail2check = data.getBoolean("mail2check",true);
        mail3check = data.getBoolean("mail3check",true);
        mail4check = data.getBoolean("mail4check",true);
        mail5check = data.getBoolean("mail5check",true);

        // The openmail image marks an opened or empty slot, and the mail image an unread one.
        if(mail1check){
            mail1icon.setImageResource(R.drawable.openmail);
        }else{
            mail1icon.setImageResource(R.drawable.mail);
        }

        if(mail2check){
            mail2icon.setImageResource(R.drawable.openmail);
        }else{
            mail2icon.setImageResource(R.drawable.mail);
        }

        if(mail3check){
            mail3icon.setImageResource(R.drawable.openmail);
        }else{
            mail3icon.setImageResource(R.drawable.mail);
        }

        if(mail4check){
            mail4icon.setImageResource(R.drawable.openmail);
        }else{
            mail4icon.setImageResource(R.drawable.mail);
        }

        if(mail5check){
            mail5icon.setImageResource(R.drawable.openmail);
        }else{
            mail5icon.setImageResource(R.drawable.mail);
        }
    }

    /**
     * Only an unread slot responds; once its flag is true further taps do nothing, so each gift is
     * granted once.
     */
    private void mail1(){
        if(!mail1check){
            AlertDialog.Builder mail = new AlertDialog.Builder(getActivity());
            mail.setMessage("" + data.getString("mail1messagetext", ""))
                    .setTitle("" + data.getString("mail1titletext", ""))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            mail.show();

            // The count is read from preferences rather than from the diamond field, so changes
            // made elsewhere are kept: a stored 5 and a gift of 3 give 8, which is stored again
            // through lock.lock.
            diamond = lock.lock(lock.unlock(data.getString("diamond", "8904")) + data.getInt("mail1gift",0));
            saveend();

            // The flag is saved before show runs, because show reloads the flags from preferences
            // and would otherwise set the icon back to unread.
            data.edit().putBoolean("mail1check",true).apply();
            mail1check = true;

            show();
        }
    }
    /**
     * Same steps as mail1, using the slot 2 keys.
     */
    private void mail2(){
        if(!mail2check){
            AlertDialog.Builder mail = new AlertDialog.Builder(getActivity());
            mail.setMessage("" + data.getString("mail2messagetext", ""))
                    .setTitle("" + data.getString("mail2titletext", ""))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            mail.show();

            diamond = lock.lock(lock.unlock(data.getString("diamond", "8904")) + data.getInt("mail2gift",0));
            saveend();

            data.edit().putBoolean("mail2check",true).apply();
            mail2check = true;

            show();
        }
    }
    /**
     * Same steps as mail1, using the slot 3 keys.
     */
    private void mail3(){
        if(!mail3check){
            AlertDialog.Builder mail = new AlertDialog.Builder(getActivity());
            mail.setMessage("" + data.getString("mail3messagetext", ""))
                    .setTitle("" + data.getString("mail3titletext", ""))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            mail.show();

            diamond = lock.lock(lock.unlock(data.getString("diamond", "8904")) + data.getInt("mail3gift",0));
            saveend();

            data.edit().putBoolean("mail3check",true).apply();
            mail3check = true;

            show();
        }
    }
    /**
     * Same steps as mail1, using the slot 4 keys.
     */
    private void mail4(){
        if(!mail4check){
            AlertDialog.Builder mail = new AlertDialog.Builder(getActivity());
            mail.setMessage("" + data.getString("mail4messagetext", ""))
                    .setTitle("" + data.getString("mail4titletext", ""))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            mail.show();

            diamond = lock.lock(lock.unlock(data.getString("diamond", "8904")) + data.getInt("mail4gift",0));
            saveend();

            data.edit().putBoolean("mail4check",true).apply();
            mail4check = true;

            show();
        }
    }
    /**
     * Same steps as mail1, using the slot 5 keys.
     */
    private void mail5(){
        if(!mail5check){
            AlertDialog.Builder mail = new AlertDialog.Builder(getActivity());
            mail.setMessage("" + data.getString("mail5messagetext", ""))
                    .setTitle("" + data.getString("mail5titletext", ""))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            mail.show();

            diamond = lock.lock(lock.unlock(data.getString("diamond", "8904")) + data.getInt("mail5gift",0));
            saveend();

            data.edit().putBoolean("mail5check",true).apply();
            mail5check = true;

            show();
        }
    }

    /**
     * Saves the diamond field locally, sends its number form to user/<userid>/diamond on Firebase
     * (-1 when no id is stored) and asks MainActivity to reload, so callers must set diamond
     * first.
     */
    private void saveend(){
        data.edit().putString("diamond", diamond).apply();

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference("user");
        DatabaseReference userRef;
        userRef = ref.child("" + data.getInt("userid", -1));
        userRef.child("diamond").setValue(lock.unlock(diamond));

        ((MainActivity)getActivity()).reloaddata();
    }
}
