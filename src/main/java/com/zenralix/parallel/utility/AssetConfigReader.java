/*
 * Matches identifiers against two kinds of list. The first is a JSON array of blocked entries read
 * from the "appblacklist.ini" asset, which is consulted only for resID "P53" or "P103". The second
 * is a pair of string-array resources chosen by resID and type. The singleton keeps the first
 * Context it is given, and the asset is read and parsed again on every isBlacklisted call.
 */
package com.zenralix.parallel.utility;

import android.content.Context;
import android.text.TextUtils;

import com.zenralix.parallel.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;

public final class AssetConfigReader
{
    private static AssetConfigReader instance;
    
    static
    {
        AssetConfigReader.instance = null;
    }
    
    private Context context;
    
    private AssetConfigReader(Context context)
    {
        this.context = context;
    }
    
    /**
     * Only the Context from the first call is stored; arguments passed on later calls are ignored.
     */
    public synchronized static AssetConfigReader getInstance(Context c)
    {
        if(AssetConfigReader.instance == null)
        {
            AssetConfigReader.instance = new AssetConfigReader(c);
        }
        return AssetConfigReader.instance;
    }
    
    /**
     * Lines are joined without separators, so line breaks are dropped from the text. Returns null
     * when the asset cannot be opened or read.
     */
    private String readAssetFile(String fileName)
    {
        StringBuffer stringBuffer = new StringBuffer();
        String jsonStr = null;
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        try
        {
            inputStream = this.context.getAssets().open(fileName);
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
            String tmp;
            while((tmp = bufferedReader.readLine()) != null)
            {
                stringBuffer.append(tmp);
            }
            jsonStr = stringBuffer.toString();
        }
        catch (IOException exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            try
            {
                inputStream.close();
                bufferedReader.close();
                stringBuffer.setLength(0);
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
        return jsonStr;
    }
    
    /**
     * Returns null when the asset is missing, unreadable or not a valid JSON array.
     */
    private JSONArray loadBlacklist()
    {
        JSONArray blacklist = null;
        try
        {
            String jsonStr = readAssetFile("appblacklist.ini");
            if(jsonStr != null)
            {
                blacklist = new JSONArray(jsonStr);
            }
        }
        catch (JSONException exception)
        {
            exception.printStackTrace();
        }
        return blacklist;
    }
    
    public final boolean isBlacklisted(String resID, String resIID)
    {
        boolean needBlock = false;
        // Any resID other than "P53" or "P103" returns false at once, without reading the asset.
        if(!resID.equals("P53"))
        {
            if(!resID.equals("P103"))
            {
                return needBlock;
            }
        }
        JSONArray blackList = loadBlacklist();
        if(blackList != null)
        {
            for(int i = 0; i < blackList.length(); i++)
            {
                try
                {
                    // Exact string match. An element that getString cannot read is printed and
                    // skipped, and the scan goes on.
                    if(TextUtils.equals(resIID, blackList.getString(i)))
                    {
                        needBlock = true;
                        break;
                    }
                }
                catch (JSONException exception)
                {
                    exception.printStackTrace();
                }
            }
        }
        return needBlock;
    }
    
    /**
     * The resID and resIT must both match: "P57" with 1 selects the status-bar list, and "P58"
     * with 2 selects the toast list. Any other pair, for example ("P57", 2), returns false.
     */
    public static boolean isInResourceList(Context context,String resID, int resIT, String resIID)
    {
        boolean isInResList = false;
        String[] resArray;
        if(resID.equals("P57") && resIT == 1)
        {
            resArray = context.getResources().getStringArray(R.array.white_screen_status_bar_app_list);
        }
        else if(resID.equals("P58") && resIT == 2)
        {
            resArray = context.getResources().getStringArray(R.array.white_screen_status_toast_list);
        }
        else
        {
            return isInResList;
        }
        for(int i = 0; i < resArray.length; i++)
        {
            // Case-sensitive equality with the requested id; the loop stops at the first hit.
            if(resArray[i].equals(resIID))
            {
                isInResList = true;
                break;
            }
        }
        return isInResList;
    }
}
