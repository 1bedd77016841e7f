/*
 * Lists messages as simple rows with an icon, a title taken from cname, short text and a relative
 * time. getView inflates a new row on every call, loads the icon from the server image folder and
 * formats cdate with dateDiff. setData swaps in the caller's list without notifying observers.
 */
package com.brivatia.fengxiang.kuaidi.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivatia.fengxiang.kuaidi.R;
import com.brivatia.fengxiang.kuaidi.db.MsgInformation;
import com.brivatia.fengxiang.kuaidi.http.RequestFactory;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MssageLayoutAdpter  extends BaseAdapter{

    Context context;
    /**
     * These view fields are overwritten by each getView call, so they end up pointing at the last
     * row built.
     */
    private TextView date_time;
    Intent intent = new Intent();
    private ImageView title_image;
    private TextView content;
    private TextView title;
    String imageText;
    public MssageLayoutAdpter(Context context){
        this.context = context;
    }
    private List<MsgInformation> messageList = new ArrayList<MsgInformation>();
    @Override
    public int getCount() {
        return messageList.size();
    }

    @Override
    public Object getItem(int position) {
        return messageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.mssage_layout_itme,null);
        date_time = (TextView) view.findViewById(R.id.time);
        title_image =  (ImageView) view.findViewById(R.id.icon_image);
        content = (TextView) view.findViewById(R.id.massage_text);
        title = (TextView) view.findViewById(R.id.layout_title);
        MsgInformation messageData = messageList.get(index);
        imageText = messageData.msgimg;
        if(title_image!=null){
            // The URL is the folder plus msgimg. A null msgimg is concatenated as the text "null".
            ImageLoader.getInstance().displayImage(RequestFactory.SERVER_IMAGE_FOLDER+imageText, title_image);
        }else{
            title_image.setBackgroundResource(R.drawable.ic_launcher);
        }
        // A cdate of 0 counts as no date, which leaves the time view at its layout default.
        if(messageData.cdate!=0){
            try {
                date_time.setText(dateDiff(messageData.cdate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        title.setText(messageData.cname);
        // The text view is made visible only when there is short text, so rows without it keep the
        // layout's visibility.
        if(messageData.shortmsg!=null)
        {
            content.setText(messageData.shortmsg);
            content.setVisibility(View.VISIBLE);
        }
        // Setting a listener makes the row view clickable, so the row takes taps itself. The
        // listener's body does nothing.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

            }
        });

        return view;
    }
    public void setData(List list){
        messageList = list;
    }


    /**
     * Uses the device's default time zone. A same-day message shows 上午/下午 with 12-hour time. The
     * previous day in the same month shows 昨天 with 24-hour time, e.g. 21:40 gives "昨天  21:40". Any
     * other date, including one in an earlier month, shows month and day with 24-hour time.
     */
    public String dateDiff(long date)throws ParseException{
        Date today = new Date();
        SimpleDateFormat format =  new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        Date msgDate = new Date(date);
        SimpleDateFormat sdf = null;
        if((today.getYear()==msgDate.getYear())&&(today.getMonth()==msgDate.getMonth())){
            if(today.getDate()==msgDate.getDate()){
                if(msgDate.getHours()>=12){
                    sdf =  new SimpleDateFormat("下午 hh:mm");
                }else{
                    sdf =  new SimpleDateFormat("上午 hh:mm");
                }
            }else if(msgDate.getDate()==today.getDate()-1){
                sdf =  new SimpleDateFormat("昨天  HH:mm");
            }else{
                sdf =  new SimpleDateFormat("MM月dd日  HH:mm");
            }
        }else{
            sdf =  new SimpleDateFormat("MM月dd日  HH:mm");
        }
        return sdf.format(msgDate);
    }

}
