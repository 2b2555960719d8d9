/*
 * Builds the rows of a list that shows either shop items or a ranking of up to 100 entries, from
 * parallel arrays passed in at construction. In shop mode each row shows the name, description
 * string and icon at the same index. Otherwise the arrays are read in reverse under a rank label,
 * and an integer mode chooses how the long values are worded, in Japanese or in English.
 */
package com.beltelix.android.grassleft;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomListAdapter extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] itemname;
    /**
     * Values for ranking rows, worded by whatmessage: 0 as a grass count, 1 as grass per second, 2
     * as elapsed milliseconds turned into a duration, 3 as login days.
     */
    private final long[] itemdesc;
    private final int[] imgid;
    /**
     * Values 0 to 3 choose the second text line in ranking mode; any other value leaves that line
     * as inflated.
     */
    private final int  whatmessage;
    private final int  language;
    /**
     * When true, only itemname, shopdesc and imgid are used, each at the row position itself.
     */
    private final Boolean shop;
    private final String[] shopdesc;
    public CustomListAdapter(Activity context, String[] itemname, long[] itemdesc, int[] imgid, int  whatmessage, int  language, Boolean shop, String[] shopdesc) {
        // The row count comes from itemname, so ranking mode needs at most 100 rows and each array
        // at least 100 entries for the index 99 - position to stay in range.
        super(context, R.layout.mylist, itemname);

        this.context=context;
        this.itemname=itemname;
        this.itemdesc=itemdesc;
        this.imgid=imgid;
        this.whatmessage=whatmessage;
        this.language=language;
        this.shop=shop;
        this.shopdesc=shopdesc;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater=context.getLayoutInflater();
        View rowView=inflater.inflate(R.layout.mylist, null,true);

        TextView txtTitle = (TextView) rowView.findViewById(R.id.item);

        ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
        TextView extratxt = (TextView) rowView.findViewById(R.id.textView1);

        if(shop){
            txtTitle.setText(itemname[position]);
            extratxt.setText(shopdesc[position]);
            imageView.setImageResource(imgid[position]);
        }else {
            // Language 0 gives Japanese text and 1 gives English; any other value sets neither
            // title nor second line.
            if (language == 0) {
                // Rows run in reverse: row 0 shows element 99 as rank 1, and row 99 shows element
                // 0 as rank 100.
                txtTitle.setText((position + 1) + "位: " + itemname[99 - position]);
            } else if (language == 1) {
                // "th" is set first and replaced for endings 1, 2 and 3; the % 100 test keeps 11,
                // 12 and 13 as "th", so 21 becomes "21st" while 11 stays "11th".
                txtTitle.setText((position + 1) + "th: " + itemname[99 - position]);

                if ((position + 1) % 10 == 1 && (position + 1) % 100 != 11) {
                    txtTitle.setText((position + 1) + "st: " + itemname[99 - position]);
                } else if ((position + 1) % 10 == 2 && (position + 1) % 100 != 12) {
                    txtTitle.setText((position + 1) + "nd: " + itemname[99 - position]);
                } else if ((position + 1) % 10 == 3 && (position + 1) % 100 != 13) {
                    txtTitle.setText((position + 1) + "rd: " + itemname[99 - position]);
                }
            }


            imageView.setImageResource(imgid[99 - position]);

            if (whatmessage == 0) {
                if (language == 0) {
                    extratxt.setText("持っている草:" + itemdesc[99 - position] + "本");
                } else if (language == 1) {
                    extratxt.setText("Have " + itemdesc[99 - position] + " grasses");
                }
            } else if (whatmessage == 1) {
                if (language == 0) {
                    extratxt.setText("生産効率:" + itemdesc[99 - position] + "本/秒");
                } else if (language == 1) {
                    extratxt.setText("GPS:" + itemdesc[99 - position] + " grasses/s");
                }
            } else  if (whatmessage == 2) {
                long time;
                String what;

                // An entry whose icon is the online drawable shows "Online" instead of a duration.
                if (imgid[99 - position] == R.drawable.ic_online) {
                    extratxt.setText("Online");
                }else {
                    // The milliseconds are floored to the largest whole unit: 90,061,000 minus its
                    // remainder 3,661,000, divided by 86,400,000, gives "1d"; 5,400,000 gives
                    // "1h"; under 1,000 gives "0s".
                    if (itemdesc[99 - position] >= 86400000) {
                        time = (itemdesc[99 - position] - (itemdesc[99 - position] % 86400000)) / 86400000;

                        // Every duration of 30 days or more is shown as "30d~".
                        if (time >= 30) {
                            time = 30;
                            what = "d~";
                        } else {
                            what = "d";
                        }
                    } else if (itemdesc[99 - position] >= 3600000) {
                        time = (itemdesc[99 - position] - (itemdesc[99 - position] % 3600000)) / 3600000;
                        what = "h";
                    } else if (itemdesc[99 - position] >= 60000) {
                        time = (itemdesc[99 - position] - (itemdesc[99 - position] % 60000)) / 60000;
                        what = "m";
                    } else {
                        time = (itemdesc[99 - position] - (itemdesc[99 - position] % 1000)) / 1000;
                        what = "s";
                    }

                    extratxt.setText(time + what);
                }
            } else if (whatmessage == 3) {
                if (language == 0) {
                    extratxt.setText("ログイン日数:" + itemdesc[99 - position] + "日");
                } else if (language == 1) {
                    extratxt.setText("Login:" + itemdesc[99 - position] + " days");
                }
            }
        }

        return rowView;
    }
}
