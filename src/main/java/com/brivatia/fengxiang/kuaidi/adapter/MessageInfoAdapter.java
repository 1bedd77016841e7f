/*
 * Shows stored messages grouped into visual blocks by batch id (qkid). getView classifies each row
 * by comparing its qkid with its neighbours' qkids, inflates the matching head, body, foot or
 * single layout, and fills it through the holder that getDiffViewMethod registered for that type.
 * Tapping a row opens the message's server page in WebAppActivity_ and then posts an empty message
 * to the caller's Handler. A long press asks for confirmation, then deletes the message from the
 * ORMLite database and from the list. Only adjacent rows are compared, so messages of one batch
 * form a single group only when they sit next to each other in the list.
 */
package com.brivatia.fengxiang.kuaidi.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivatia.fengxiang.kuaidi.R;
import com.brivatia.fengxiang.kuaidi.WebAppActivity_;
import com.brivatia.fengxiang.kuaidi.db.DataHelper;
import com.brivatia.fengxiang.kuaidi.db.MsgInformation;
import com.brivatia.fengxiang.kuaidi.http.RequestFactory;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageInfoAdapter extends BaseAdapter {

    private Context context;
    /**
     * Holds the rows in display order. Neighbouring rows with equal qkid form one group, so the
     * order decides which layout each row gets.
     */
    private List<MsgInformation> dataList = new ArrayList<MsgInformation>();
    private LayoutInflater inflater;
    /**
     * Supplied by the caller. msgOnClick sends it what 0 after starting the detail page.
     */
    Handler handler;

    public MessageInfoAdapter(Context context,Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int index) {
        return dataList.get(index);
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    @Override
    public View getView(final int index, View convertView, final ViewGroup parent) {
        // The inflater is refreshed on each call before getDiffViewMethod, which uses it.
        inflater = LayoutInflater.from(context);

        final MsgInformation msg = dataList.get(index);

        TYPE type = getItemType(dataList, index);

        // Must run before the fillers below. It stores the new view's holder in viewHolderMap
        // under its type, and the fillers read that holder back from there. The tag it sets
        // decides which filler runs.
        final View view = getDiffViewMethod(type);

        if (view.getTag().equals("head")) {
            setheadview(view,msg,index);
        }
        if (view.getTag().equals("body")) {
            setview(view,msg,index,TYPE.Middle);
        }
        if (view.getTag().equals("foot")) {
            setview(view,msg,index,TYPE.Bottom);
        }
        if (view.getTag().equals("none")) {
            setSingview(view,msg,index);
        }
        // msgInfoLay is overwritten by every row. Each listener reads its message from the final
        // local msg, so a tap opens that row's own message.
        msgInfoLay = (RelativeLayout) view.findViewById(R.id.msg_info_lay);
        msgInfoLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseViewHolder baseV = ( BaseViewHolder )viewHolderMap.get(TYPE.Base);
                msgOnClick(msg,baseV);
            }
        });
        msgInfoLay.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // AlertDialog needs a window, so the adapter's context must be an Activity for
                // show() to work.
                new AlertDialog.Builder(MessageInfoAdapter.this.context).setTitle("是否删除这条记录？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteMessage(msg);
                        }
                    }).setNegativeButton("取消", null).show();
                // Consumed, so the tap handler does not also run when the finger lifts.
                return true;
            }

        });
        return view;
    }

    /**
     * MsgInformation has no key column, so the row is deleted by its message and batch ids.
     */
    private void deleteMessage(MsgInformation msg) {
        try {
            // The helper is acquired here and released in finally, so each getHelper is matched by
            // releaseHelper even when the delete throws.
            RuntimeExceptionDao<MsgInformation, Integer> dao = OpenHelperManager
                .getHelper(context, DataHelper.class).getRuntimeExceptionDao(MsgInformation.class);
            DeleteBuilder<MsgInformation, Integer> delete = dao.deleteBuilder();
            // SelectArg binds the ids as query arguments instead of writing them into the SQL
            // text.
            delete.where().eq("id", new SelectArg(msg.id)).and().eq("qkid", new SelectArg(msg.qkid));
            delete.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }
        // The in-memory row is removed and the list redrawn even if the database delete failed,
        // because the SQLException is only printed.
        dataList.remove(msg);
        notifyDataSetChanged();
    }

    /**
     * Fills a row whose batch holds only this message: title, optional image, date with source,
     * and short text. It uses the SingleHolder stored for the view that was just inflated.
     */
    private void setSingview(View view, MsgInformation msg, int index) {
        SingleHolder sV = (SingleHolder) viewHolderMap.get(TYPE.Single);
        String str = "";
        try {
            // cdate is epoch milliseconds, which dateDiff turns into a relative label.
            str = dateDiff(msg.cdate);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        sV.msgTitle.setText(msg.title);
        // An image is loaded only when msgimg is non-null, non-empty and not the text "null".
        // Otherwise the image view keeps its layout visibility.
        if (msg.msgimg != null && !"".equals(msg.msgimg)
            && !"null".equals(msg.msgimg)) {
            sV.msgImg.setVisibility(view.VISIBLE);
            ImageLoader.getInstance().displayImage(
                RequestFactory.SERVER_MSG_IMG_FOLDER
                + msg.msgimg, sV.msgImg);
        }

        // With a source, the separate source view is hidden and the date line carries both, e.g.
        // "昨天  09:30  来源：X". Without a source, neither the date nor the source text is set here.
        if (msg.laiyuan != null) {
            sV.msgSource.setVisibility(view.GONE);
            sV.msgDate.setText(str+ "  来源：" + msg.laiyuan.trim());
        }
        sV.msgInfo.setText(msg.shortmsg);
    }


    /**
     * Classifies a row by comparing its own qkid with the qkids of the previous and next rows. A
     * row alone in its batch is Single, the first of a run is Top, the last is Bottom, and one
     * inside a run is Middle. For qkids [5,5,7,8,8,8] the rows become Top, Bottom, Single, Top,
     * Middle, Bottom.
     */
    private TYPE getItemType(List<MsgInformation> dataList, int index) {
        MsgInformation msg = dataList.get(index);
        int batchId = msg.qkid;
        TYPE type = null;

        MsgInformation nextMsg;
        MsgInformation prevMsg;
        int nextQkid;

        if (index == 0) {
            if (dataList.size() == 1) {
                type = TYPE.Single;
            } else {
                nextMsg = dataList.get(index + 1);
                nextQkid = nextMsg.qkid;
                type = nextQkid != batchId ? TYPE.Single : TYPE.Top;
            }
        } else if (index == dataList.size() - 1) {
            prevMsg = dataList.get(index - 1);
            // qkid is unboxed with intValue, so the comparison is by value and not by Integer
            // identity.
            type = prevMsg.qkid.intValue() != batchId ? TYPE.Single
                : TYPE.Bottom;
        } else {
            nextMsg = dataList.get(index + 1);
            prevMsg = dataList.get(index - 1);
            type = prevMsg.qkid.intValue() != batchId ? nextMsg.qkid.intValue() != batchId ? TYPE.Single: TYPE.Top
                : nextMsg.qkid.intValue() != batchId ? TYPE.Bottom: TYPE.Middle;
        }
        return type;
    }

    /**
     * Builds a display label from epoch milliseconds in the device's default time zone. A message
     * from the same calendar day gives 上午/下午 plus 12-hour time, e.g. 14:05 becomes "下午 02:05". The
     * previous day within the same month gives "昨天" plus 24-hour time, and anything else gives
     * month and day plus 24-hour time. Year and month must both match, so a message from the last
     * day of the previous month shows as a date, not as 昨天.
     */
    public String dateDiff(long cDate) throws ParseException {

        Date today = new Date();
        Date msgDate = new Date(cDate);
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

    /**
     * Fills the first row of a multi-message batch like a single row, but without the short text.
     * It reads the HeadViewHolder registered for the view that was just inflated.
     */
    private void setheadview(View view, MsgInformation msg, int index) {
        HeadViewHolder headV = (HeadViewHolder) viewHolderMap.get(TYPE.Top);
        String str = "";
        try {
            str = dateDiff(msg.cdate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        headV.msgTitle.setText(msg.title);
        if (msg.msgimg != null && !"".equals(msg.msgimg)
            && !"null".equals(msg.msgimg)) {
            headV.msgImg.setVisibility(view.VISIBLE);
            ImageLoader.getInstance().displayImage(
                RequestFactory.SERVER_MSG_IMG_FOLDER
                + msg.msgimg, headV.msgImg);
        }

        if (msg.laiyuan != null) {
            headV.msgSource.setVisibility(view.GONE);
            headV.msgDate.setText(str+ "  来源：" + msg.laiyuan.trim());
        }
    }

    /**
     * Fills a Middle or Bottom row with the title and an optional image only. Both branches do the
     * same work on different holders, and each one finds its views again from the given view so
     * that the holder matches this row.
     */
    private void setview(View view, MsgInformation msg, int index,TYPE type) {
        if(type==TYPE.Middle){
            BodyAndFooterHolder bV = (BodyAndFooterHolder) viewHolderMap.get(TYPE.Middle);

            bV.msgImg = (ImageView) view.findViewById(R.id.news_img);
            bV.msgTitle=(TextView) view.findViewById(R.id.msg_title);
            bV.msgTitle.setText(msg.title.toString());
            if (msg.msgimg != null && !"".equals(msg.msgimg)
                && !"null".equals(msg.msgimg)) {
                bV.msgImg.setVisibility(view.VISIBLE);
                ImageLoader.getInstance().displayImage(
                    RequestFactory.SERVER_MSG_IMG_FOLDER
                    + msg.msgimg, bV.msgImg);
            }
        }else {
            BodyAndFooterHolder fV = (BodyAndFooterHolder) viewHolderMap.get(TYPE.Bottom);
            fV.msgImg = (ImageView) view.findViewById(R.id.news_img);
            fV.msgTitle=(TextView) view.findViewById(R.id.msg_title);
            fV.msgTitle.setText(msg.title.toString());
            if (msg.msgimg != null && !"".equals(msg.msgimg)
                && !"null".equals(msg.msgimg)) {
                fV.msgImg.setVisibility(view.VISIBLE);
                ImageLoader.getInstance().displayImage(
                    RequestFactory.SERVER_MSG_IMG_FOLDER
                    + msg.msgimg, fV.msgImg);
            }
        }
    }

    /**
     * Inflates the layout for the given type, builds its holder and stores it in viewHolderMap
     * under that type, replacing the holder of any earlier row. The returned view's tag (none,
     * head, body or foot) tells getView which filler to run. In this class viewMap is only read,
     * so each call inflates a new layout.
     */
    private View getDiffViewMethod(TYPE type) {
        View view = null;
        if (type == TYPE.Single) {
            if (viewMap.get(TYPE.Single) == null) {
                view = inflater.inflate(R.layout.msg_info_none, null);
                SingleHolder sV = new SingleHolder();
                sV.msgDate = (TextView) view.findViewById(R.id.msg_date);
                sV.msgImg = (ImageView) view.findViewById(R.id.news_img);
                sV.msgTitle = (TextView) view.findViewById(R.id.msg_title);
                sV.msgSource = (TextView) view.findViewById(R.id.msg_source);
                sV.msgInfo = (TextView) view.findViewById(R.id.msg_info);
                viewHolderMap.put(TYPE.Single, sV);

            } else {
                view = viewMap.get(TYPE.Single);
            }
            view.setTag("none");
        } else if (type == TYPE.Top) {
            if (viewMap.get(TYPE.Top) == null) {
                view = inflater.inflate(R.layout.msg_info_head, null);
                HeadViewHolder headV = new HeadViewHolder();
                headV.msgDate = (TextView) view.findViewById(R.id.msg_date);
                headV.msgImg = (ImageView) view.findViewById(R.id.news_img);
                headV.msgTitle = (TextView) view.findViewById(R.id.msg_title);
                headV.msgSource = (TextView) view.findViewById(R.id.msg_source);
                viewHolderMap.put(TYPE.Top, headV);
            } else {
                view = viewMap.get(TYPE.Top);
            }
            view.setTag("head");
        } else if (type == TYPE.Middle) {
            if (viewMap.get(TYPE.Middle) == null) {
                view = inflater.inflate(R.layout.msg_info_body, null);
                if (viewMap.get(TYPE.Middle) == null) {
                    BodyAndFooterHolder bodyV = new BodyAndFooterHolder();
                    bodyV.msgImg = (ImageView) view.findViewById(R.id.news_img);
                    bodyV.msgTitle = (TextView) view.findViewById(R.id.msg_title);
                    viewHolderMap.put(TYPE.Middle, bodyV);
                }
            } else {
                view = viewMap.get(TYPE.Middle);
            }
            view.setTag("body");
        } else if (type == TYPE.Bottom) {
            if (viewMap.get(TYPE.Bottom) == null) {

                view = inflater.inflate(R.layout.msg_info_foot, null);
                if (viewMap.get(TYPE.Bottom) == null) {
                    BodyAndFooterHolder footV = new BodyAndFooterHolder();
                    footV.msgImg = (ImageView) view.findViewById(R.id.news_img);
                    footV.msgTitle = (TextView) view.findViewById(R.id.msg_title);
                    viewHolderMap.put(TYPE.Bottom, footV);
                }
            } else {
                view = viewMap.get(TYPE.Bottom);
            }
            view.setTag("foot");
        }
        return view;
    }

    /**
     * Builds the detail URL from the server host, the message's path and its id. For example, path
     * "msg/view" with id 12 gives the host followed by "msg/view?id=12". The URL is passed to
     * WebAppActivity_ under the extra key "url".
     */
    private void msgOnClick(MsgInformation msg, final BaseViewHolder baseV) {
        Intent intent = new Intent(context, WebAppActivity_.class);

        String msgurl = RequestFactory.Host_SERVER + msg.msgurl + "?id="
            + msg.id;

        intent.putExtra("url", msgurl);


        context.startActivity(intent);
        handler.sendEmptyMessage(0);
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show up here. It does not
     * notify observers, so callers must call notifyDataSetChanged when the list changes.
     */
    public void setData(List<MsgInformation> list) {
        dataList = list;
    }

    RelativeLayout msgInfoLay;

    Map<TYPE, View> viewMap = new HashMap<MessageInfoAdapter.TYPE, View>();
    /**
     * Keyed by row type. It holds the holder of the most recently inflated view of each type,
     * which the fillers read right after getDiffViewMethod.
     */
    Map<TYPE, Object> viewHolderMap = new HashMap<MessageInfoAdapter.TYPE, Object>();

    class BaseViewHolder {
        TextView msgDate;
        ImageView msgImg;
        TextView msgTitle;
        TextView msgSource;
        TextView msgInfo;
        TextView msgSubmit;
        ImageView isReadIcon;
        TextView msgResp;
    }

    class SingleHolder {
        TextView msgDate;
        ImageView msgImg;
        TextView msgTitle;
        TextView msgSource;
        TextView msgInfo;
    }

    class HeadViewHolder {

        TextView msgDate;
        ImageView msgImg;
        TextView msgTitle;
        TextView msgSource;
    }

    class BodyAndFooterHolder {

        ImageView msgImg;
        TextView msgTitle;
    }

    /**
     * Single, Top, Middle and Bottom are the positions within a qkid batch that getItemType
     * assigns. Base serves only as a viewHolderMap key when a row is tapped.
     */
    enum TYPE {
        Single, Top, Middle, Bottom, Base
    }
}
