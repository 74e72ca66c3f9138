/*
 * A base fragment that shows a table: a header row of bold column titles above a ListView whose
 * rows hold one TextView per column. Subclasses supply the columns, row count and row strings by
 * overriding GetColumns, getCount and getItem, and they handle taps in onItemClickLV. onCreateView
 * fetches the columns once and computes sumsize and screenpixelswidth. The adapter's getView then
 * reuses these to size each cell in proportion to its column's Width.
 */
package com.cylerel.app.tachodroid;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class UniDataGridFragment extends Fragment
{
	/**
	 * Width is a relative weight, not pixels: a column gets Width divided by the sum of all
	 * widths, times screenpixelswidth.
	 */
	public static class Column
	{
		public String Title;
		public int Width;
		public static Column Instance(String title,int width)
		{
			Column C=new Column();
			C.Title=title;
			C.Width=width;
			return C;
		}
	}
	
	private ViewGroup rootView;
	ArrayList<Column> columns;
	ListView lv;
	int COLOR_BG_LINE1;
	int COLOR_BG_LINE2;
	/**
	 * The default returns no columns, so neither the header nor the rows get any cells.
	 */
	public ArrayList<Column> GetColumns()
	{
		return new ArrayList<Column>();
    }
	
	/**
	 * Returns one string per column; getView reads it by column index, so it needs at least
	 * columns.size() entries.
	 */
	public String[] getItem(int i)
	{
		return null;
	}
	
	public int getCount()
	{
		return 0;
	}
	
	
	public void onItemClickLV(int position)
	{
		
	}

	private class UniDataAdapter extends BaseAdapter
	{
		UniDataGridFragment unifgmt;
		public int getCount()
		{
			return unifgmt.getCount();
		}

		public Object getItem(int position)
		{
			return unifgmt.getItem(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		private LayoutInflater mInflater;

		public UniDataAdapter(Context context,UniDataGridFragment unifgmt)
		{
			this.unifgmt=unifgmt;
			mInflater = LayoutInflater.from(context);
		}

		

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Cells are built only when a row is first inflated; a recycled row keeps its
			// TextViews and only gets new text and colour.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.unidatagridrow,parent,false);
				FragmentActivity a=getActivity();
				LinearLayout ln=(LinearLayout)convertView.findViewById(R.id.unidatagridrowlinearlayout);

				for (int f=0;f!=columns.size();++f)
				{
					TextView tv=new TextView(a);
					
					if (!mainActivity.isLargeScreen())
						tv.setTextSize(10f);
						
					// Example: widths 2 and 3 with screenpixelswidth 1000 give sumsize 5, so the
					// cells are 400 and 600 pixels wide.
					int w=(int)(((double)columns.get(f).Width/sumsize)*screenpixelswidth);
					tv.setLayoutParams(new ViewGroup.LayoutParams(w,ViewGroup.LayoutParams.WRAP_CONTENT));
					
					ln.addView(tv);
				}
			}
			LinearLayout ln=(LinearLayout)convertView.findViewById(R.id.unidatagridrowlinearlayout);

			// Even positions use COLOR_BG_LINE1 and odd ones COLOR_BG_LINE2; setting it on every
			// call replaces the colour a recycled row carried.
			ln.setBackgroundColor((position%2==1)?COLOR_BG_LINE2:COLOR_BG_LINE1);
			
			String data[]=unifgmt.getItem(position);
			for (int f=0;f!=columns.size();++f)
			{
				TextView tv=(TextView)((LinearLayout)convertView).getChildAt(f);
				tv.setText(data[f]);
			}
			return convertView;
		}
		
	}
	public int screenpixelswidth;
	public int sumsize;
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		rootView=(ViewGroup) inflater.inflate(R.layout.unidatagrid,container,false);
		FragmentActivity a=getActivity();
		
		this.COLOR_BG_LINE1 = getActivity().getResources().getColor(R.color.COLOR_BG_LINE1);
		this.COLOR_BG_LINE2 = getActivity().getResources().getColor(R.color.COLOR_BG_LINE2);
		
		LinearLayout lnh=(LinearLayout)rootView.findViewById(R.id.uniheader);
		lv=(ListView)rootView.findViewById(R.id.unilistView);
		
		// This must run before the adapter is attached, because getView reads columns.
		columns=GetColumns();

		lv.setAdapter(new UniDataAdapter(inflater.getContext(),this));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parentView,View itemView,int position,long id)
			{
				onItemClickLV(position);
			}
		});
		
		// Cells are sized against the display width minus 8 pixels.
		screenpixelswidth=getResources().getDisplayMetrics().widthPixels-8;
		
		sumsize=0;
		for (int f=0;f!=columns.size();++f)
		{
		    sumsize+=columns.get(f).Width;	
		}
		
		for (int f=0;f!=columns.size();++f)
		{
		    TextView tv=new TextView(a);

		    if (!mainActivity.isLargeScreen())
				tv.setTextSize(10f);
			
			int w=(int)(((double)columns.get(f).Width/sumsize)*screenpixelswidth);
			
		    tv.setLayoutParams(new ViewGroup.LayoutParams(w,ViewGroup.LayoutParams.WRAP_CONTENT));
			tv.setText(Html.fromHtml("<b>"+columns.get(f).Title+"</b>"));
		    lnh.addView(tv);
	    }
		
		return rootView;
	}

	/**
	 * True for a large screen in landscape, or for any display of at least xhigh density whatever
	 * its size or orientation.
	 */
	protected boolean isLargeScreenAndLand()
	{
		DisplayMetrics displayMetrics=getResources().getDisplayMetrics();
		return (mainActivity.isLargeScreen() && getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)|| displayMetrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH;
	}
}
