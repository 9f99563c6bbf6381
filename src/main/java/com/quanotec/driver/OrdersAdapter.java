package com.quanotec.driver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.List;

/**
 * Shows Order rows and briefly highlights any order whose id was not in the previous list.
 */
public class OrdersAdapter extends ArrayAdapter<Order> {
    private static class ViewHolder {
		private TextView executetime;
		private TextView apoint;
		private TextView streetfrom;
		private TextView bpoint;
		private TextView streetto;
		private TextView ordersumm;
    	private ImageView acceptico;
    	private TextView ldistance;
    	private TextView distance;
    	private TextView priceperkm;
    	private TextView beznalorder;
    	private TextView ipoint;
    	private TextView orderremark;
		private TextView isprevious;
    	private TextView specworkbynal;
        private TextView specotkat;
        private TextView isspecorder;
        private TextView service;
        private TextView discount;
        private TextView sectorfrom;
        private TextView sectorto;
        private ObjectAnimator animator;
	}
    private List<Order> mData;
    private List<Order> mOldData;
    private Context adContext;


    /**
     * getCount reads mData, so this must run before the adapter is attached to a list. The list
     * being replaced is kept so getView can tell which ids are new.
     */
    public void setData(List<Order> data) {
		mOldData = mData;
        mData = data;
        notifyDataSetChanged();
    }

    public OrdersAdapter(Context context) {
    	super(context, R.layout.list_item_order);
    	adContext=context;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Order getItem(int position) {
        return mData.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        @SuppressLint("ViewHolder") View view;
        final ViewHolder holder;
        final Order order = getItem(position);
		
        if (convertView == null) {
        	view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_order, parent, false);
	        holder = new ViewHolder();
	        holder.executetime = view.findViewById(R.id.executetime);
	        holder.apoint = view.findViewById(R.id.apoint);
	        holder.streetfrom = view.findViewById(R.id.streetfrom);
	        holder.bpoint = view.findViewById(R.id.bpoint);
	        holder.streetto = view.findViewById(R.id.streetto);
	        holder.ordersumm = view.findViewById(R.id.ordersumm);
	        holder.acceptico = view.findViewById(R.id.acceptico);
	        holder.ldistance = view.findViewById(R.id.ldistance);
	        holder.distance = view.findViewById(R.id.distance);
	        holder.priceperkm = view.findViewById(R.id.priceperkm);
	        holder.beznalorder = view.findViewById(R.id.beznalorder);
	        holder.ipoint = view.findViewById(R.id.ipoint);
	        holder.orderremark = view.findViewById(R.id.orderremark);
	        view.setTag(holder);
        } else {
        	view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        
        holder.executetime.setText(order.executetime);
        // These glyph views use the font asset; they show icons, not text.
        holder.apoint.setTypeface(Typeface.createFromAsset(adContext.getAssets(), "fonts/fontawesome.ttf"));
        // "5" and "Main" give "(5) Main"; an empty sector leaves only the street.
        holder.streetfrom.setText((order.sectorfrom.equals("") ? "" : "(" + order.sectorfrom + ") ") + order.streetfrom);
        holder.bpoint.setTypeface(Typeface.createFromAsset(adContext.getAssets(), "fonts/fontawesome.ttf"));
        holder.streetto.setText((order.sectorto.equals("") ? "" : "(" + order.sectorto + ") ") + order.streetto);
        holder.ordersumm.setText(order.ordersumm +" грн");
        holder.ldistance.setText(order.ldistance + " км");
        holder.distance.setText(order.distance + " км");
        // Sum divided by distance, to two decimals. "150" / "12.5" gives "12.00 грн/км". A locale
        // comma becomes a dot, and 0/0 (NaN) shows as "0". A value that does not parse as a float
        // throws.
        holder.priceperkm.setText(String.format("%.2f", Float.parseFloat(order.ordersumm) / Float.parseFloat(order.distance)).replaceAll(",", ".").toUpperCase().replaceAll("NAN", "0") + " грн/км");
        holder.ipoint.setTypeface(Typeface.createFromAsset(adContext.getAssets(), "fonts/fontawesome.ttf"));
 		// The service text is joined to the remark with no separator.
 		holder.orderremark.setText(!order.service.equals("") ? (order.service + order.orderremark) : order.orderremark);
        // All sizes are relative to order.size. With 16: sum 18, streets 16, time, distances and
        // remark 12, icons 11.
        holder.executetime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, order.size-4);
        holder.apoint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, order.size-5);
        holder.streetfrom.setTextSize(TypedValue.COMPLEX_UNIT_DIP, order.size);
        holder.bpoint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, order.size-5);
        holder.streetto.setTextSize(TypedValue.COMPLEX_UNIT_DIP, order.size);
        holder.ordersumm.setTextSize(TypedValue.COMPLEX_UNIT_DIP, order.size+2);
        holder.ldistance.setTextSize(TypedValue.COMPLEX_UNIT_DIP, order.size-4);
        holder.distance.setTextSize(TypedValue.COMPLEX_UNIT_DIP, order.size-4);
        holder.priceperkm.setTextSize(TypedValue.COMPLEX_UNIT_DIP, order.size-4);
        holder.beznalorder.setTextSize(TypedValue.COMPLEX_UNIT_DIP, order.size-4);
        holder.ipoint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, order.size-5);
        holder.orderremark.setTextSize(TypedValue.COMPLEX_UNIT_DIP, order.size-4);
		
		// Both branches set a value because a recycled view keeps the style of the row it last
		// showed.
		if(order.isprevious.equals("1")) {
			holder.executetime.setTypeface(null, Typeface.BOLD);
		} else {
			holder.executetime.setTypeface(null, Typeface.NORMAL);
		}
        // "БН" appears when isspecorder is "1" and specworkbynal is "0", or when discount is
        // anything but "0".
        if((order.isspecorder.equals("1")&&order.specworkbynal.equals("0"))||!order.discount.equals("0")){
            holder.beznalorder.setText("БН");
        }else{
            holder.beznalorder.setText("");
        }
		
		// The listener is set again on each bind so it captures this row's order id, not the id of
		// the row the view was recycled from.
		holder.acceptico.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                QuanoTecActivity.wv.loadUrl(QuanoTecActivity.strServerUrl + "/driver/accept.php?&order=" + String.valueOf(order.id));
            }
        });
        
        if (order.color.equals("red")) {
		    holder.streetfrom.setTextColor(Color.RED);
		    holder.streetto.setTextColor(Color.RED);
        } else if (order.color.equals("green")) {
		    holder.streetfrom.setTextColor(Color.parseColor("#008000"));
		    holder.streetto.setTextColor(Color.parseColor("#008000"));
        } else {
			// If no text colour is given, a lighter blue is used on a black background.
			if(order.bgcolor.equals("black")) {
	 		    holder.streetfrom.setTextColor(Color.parseColor("#99CCFF"));
	 		    holder.streetto.setTextColor(Color.parseColor("#99CCFF"));			
			} else {
	 		    holder.streetfrom.setTextColor(Color.BLUE);
			    holder.streetto.setTextColor(Color.BLUE);
			}
        }
	
		// Every colour is set in both branches so nothing carries over from a recycled row.
		if(order.bgcolor.equals("black")) {
	        holder.executetime.setTextColor(Color.WHITE);
	        holder.ordersumm.setTextColor(Color.parseColor("#ff0000"));
	        holder.ldistance.setTextColor(Color.parseColor("#999999"));
	        holder.distance.setTextColor(Color.parseColor("#999999"));
	        holder.priceperkm.setTextColor(Color.parseColor("#999999"));
	        holder.beznalorder.setTextColor(Color.WHITE);
	        holder.apoint.setTextColor(Color.WHITE);
	        holder.bpoint.setTextColor(Color.WHITE);
	 		holder.ipoint.setTextColor(Color.parseColor("#999999"));
	 		holder.orderremark.setTextColor(Color.parseColor("#999999"));
		} else {
			holder.executetime.setTextColor(Color.BLACK);
	        holder.ordersumm.setTextColor(Color.parseColor("#ff0000"));
	        holder.ldistance.setTextColor(Color.parseColor("#777777"));
	        holder.distance.setTextColor(Color.parseColor("#777777"));
	        holder.priceperkm.setTextColor(Color.parseColor("#777777"));
	        holder.beznalorder.setTextColor(Color.BLACK);
	        holder.apoint.setTextColor(Color.BLACK);
	        holder.bpoint.setTextColor(Color.BLACK);
	 		holder.ipoint.setTextColor(Color.parseColor("#777777"));
	 		holder.orderremark.setTextColor(Color.parseColor("#777777"));
		}	
		
		// highlight orders that were not in the previous data set; a recycled view stops the fade
		// of the row it showed before
		if (holder.animator != null) holder.animator.cancel();
		if(!Utils.containsId(mOldData, order.id)) {
			// The background fades from a highlight shade to the order's bgcolor over 950 ms.
			Integer colorFrom = order.bgcolor.equals("black")?Color.parseColor("#B9EAB3"):Color.parseColor("#888888");
			Integer colorTo = Color.parseColor(order.bgcolor);
			holder.animator = ObjectAnimator.ofObject(view, "backgroundColor", new ArgbEvaluator(), colorFrom, colorTo);
			holder.animator.setDuration(950).start();
		}
		view.setBackgroundColor(Color.parseColor(order.bgcolor));
        return view;
    }
}
