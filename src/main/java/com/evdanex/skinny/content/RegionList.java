/*
 * Builds an in-memory catalogue of selectable regions or categories for one content type, then
 * answers lookups over it by numeric id or by API code. The constructor fills the list once.
 * Wallpaper and Herald get fixed entries, and MetService gets entries read from the bundled
 * met.json asset. Each entry is a MetWeatherData holding name, id, apiCode, url and -1
 * placeholders for size and position. The lookup methods scan the list in order, and the plural
 * forms take comma-separated id strings such as "1,4".
 */
package com.evdanex.skinny.content;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.BucketGlobals.ContentType;

public class RegionList 
{
	private final String tag = "CSRegionList";
	Context context;
	
	/**
	 * Insertion order is kept, so getRegion(i) takes a list index, not an id; for Herald, index 0
	 * holds id 698.
	 */
	ArrayList<MetWeatherData> regions = new ArrayList<MetWeatherData>();
	
	public RegionList(ContentType type, Context context)
	{
		this.context = context;
		
		switch(type)
		{
			case TYPE_WALLPAPER:
				addRegion("Quotes", 1, "", "");
				addRegion("Photography", 2, "", "");
				break;
			case TYPE_HERALD:
				addRegion("Top stories", 698, "topstories", "");
				addRegion("National", 1, "national", "");
				addRegion("Business", 3, "business", "");
				addRegion("Sport", 4, "sport", "");
				addRegion("Rugby", 80, "rugby", "");
				addRegion("Entertainment", 1501119, "entertainment", "");
				addRegion("World", 2, "world", "");
				addRegion("Technology", 5, "technology", "");
				addRegion("Lifestyle", 533, "lifestyle", "");
				addRegion("Travel", 7, "travel", "");
				addRegion("Motoring", 9, "motoring", "");	
				break;
			case TYPE_METSERVICE:
				String townsJSONString = loadTownsJson(context);
				
				JSONObject data;
				try 
				{
					// If parsing fails part-way, the towns added before the failure stay in the
					// list and the rest are skipped.
					data = new JSONObject(townsJSONString);
					JSONArray locations = data.getJSONArray("towns");

					for(int i=0;i<locations.length();i++)
					{
						JSONObject location = locations.getJSONObject(i);
						String name = location.getString("name");
						String apiCode = location.getString("apiCode");
						String url = location.getString("url");
						// A town's id is its position in the asset's towns array plus one, so
						// reordering met.json changes which id each town gets.
						addRegion(name, i+1, apiCode, url);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				break;
			default:
				break;
		}
	}
	
	public int count()
	{
		return regions.size();
	}

	public MetWeatherData getRegion(int i)
	{
		return regions.get(i);
	}
	
	private void addRegion(String name, int id, String apiCode, String url)
	{
		// -1 marks width, height, x and y as unused.
		addRegion(name, id, apiCode, url, -1, -1, -1, -1);
	}

	private void addRegion(String name, int id, String apiCode, String url, int width, int height, int x, int y)
	{
		MetWeatherData region = new MetWeatherData();
		region.name = name;
		region.id = id;
		region.apiCode = apiCode;
		region.url = url;
		region.width = width;
		region.height = height;
		region.x = x;
		region.y = y;
		
		regions.add(region);
	}
	
	public String getUrlById(String id)
	{
		String result = "";
		
		// A non-numeric id throws inside the loop, and the empty catch returns the empty string;
		// an id with no match also returns it.
		try
		{
			// Locate the URL which corresponds to the ID
			for(int i=0;i<regions.size();i++)
			{
				int iId = Integer.parseInt(id);
				
				if(regions.get(i).id == iId)
				{
					result = regions.get(i).url;
					break;
				}
			}
		}
		catch(Exception e)
		{}
		
		return result;
	}
	
	public ArrayList<String> getApiCodes(String Ids)
	{
		ArrayList<String> codes = new ArrayList<String>();
		// Tokens are handled in order, and each adds the apiCode of every region with that id; for
		// Herald, "3,1" gives business then national. A non-numeric token ends parsing and returns
		// the codes collected so far.
		StringTokenizer st = new StringTokenizer(Ids, ",");
		int numTokens = st.countTokens();

		BucketGlobals.logVerbose(tag, "numTokens:" + String.valueOf(numTokens));
		
		try
		{
			for(int i=0;i<numTokens;i++)
			{
				int iId = Integer.parseInt(st.nextToken());
				
				for(int j=0;j<regions.size();j++)
				{
					if(regions.get(j).id == iId)
					{
						codes.add(regions.get(j).apiCode);
					}
				}
			}
		}
		catch(Exception e)
		{}
		
		return codes;
	}
	
	public String getNamesForIds(String Ids)
	{
		String result = "";
		StringTokenizer st = new StringTokenizer(Ids, ",");
		int numTokens = st.countTokens();

		BucketGlobals.logVerbose(tag, "numTokens:" + String.valueOf(numTokens));
		
		try
		{
			for(int i=0;i<numTokens;i++)
			{
				int iId = Integer.parseInt(st.nextToken());
				
				for(int j=0;j<regions.size();j++)
				{
					if(regions.get(j).id == iId)
					{
						result += regions.get(j).name;
						
						// The separator follows a matched name unless its token is the last, so
						// Herald "2,4" gives "World, Sport".
						if(numTokens > 1)
						{
							if(i < numTokens-1)
							{
								result += ", ";
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{}
		
		return result;
	}
	
	public String getNameForId(int id)
	{
		for(int i=0;i<regions.size();i++)
		{
			if(id == regions.get(i).id)
			{
				return regions.get(i).name;
			}
		}
		
		return "";
	}
	
	public int getIdForApiCode(String code)
	{
		// Returns 0 when no apiCode matches; if codes repeat, the first match wins.
		int id = 0;
		
		for(int i=0;i<regions.size();i++)
		{
			if(code.equals(regions.get(i).apiCode))
			{
				id = regions.get(i).id;
				break;
			}
		}
		
		return id;
	}
	
	private String loadTownsJson(Context context)
	{
        String json = null;

        try 
        {
			// Reads the whole asset in one read sized by available() and decodes it as UTF-8; on
			// IOException the trace is printed and null is returned.
			InputStream is = context.getAssets().open("met.json");

		    int size = is.available();

		    byte[] buffer = new byte[size];

		    is.read(buffer);

		    is.close();

		    json = new String(buffer, "UTF-8");
		} 
        catch (IOException e) 
        {
			e.printStackTrace();
		}

        return json;		
	}
}
