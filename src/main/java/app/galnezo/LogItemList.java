/*
 * Collects raw bytes from repeated addBytes calls and exposes them as 18-byte log entries. Each
 * LogItem is built anew from the shared list on request.
 */
package app.galnezo;

import java.util.ArrayList;

public class LogItemList
{
    private ArrayList<Integer> items = new ArrayList<Integer>();

    public LogItemList()
    {
    }

    public void addBytes(int[] bytes)
    {
        for (int i = 0; i < bytes.length; i++)
        {
            items.add(bytes[i]);
        }
    }

    public int getCount()
    {
        if (items == null) return 0;
        // Trailing bytes that do not make a whole entry are ignored. For example, 40 bytes give 2
        // items.
        return items.size() / 18;
    }

    public LogItem getItem(int index)
    {
        if (index >= getCount()) return null;
        // Returns a new object on each call, not a cached one.
        return new LogItem(items, index * 18);
    }

    public LogItem[] getItems()
    {
        LogItem[] itemArray = new LogItem[getCount()];
        for (int i = 0; i < itemArray.length; i++)
        {
            itemArray[i] = getItem(i);
        }

        return itemArray;
    }
}
