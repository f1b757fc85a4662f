/*
 * Formats a copied array as a table of four entries of eight values each. The array needs at least
 * 32 elements.
 */
package app.galnezo;

public class LogTimeTable
{
    int[] values;
    public LogTimeTable(int[] configVirtualRecord)
    {
        values = configVirtualRecord.clone();
    }

    public String formatEntry(int index)
    {
        if (index < 0 || index >=4) return "";
        int offset = index * 8;
        // Each entry is two little-endian 16-bit numbers followed by four single values. The
        // second number is a minute of day, shown as hh:mm.
        int startHour = values[offset + 0] + values[offset + 1] * 256;
        int startMinute = values[offset + 2] + values[offset + 3] * 256;
        int hour = startMinute / 60;
        int minute = startMinute % 60;
        // Example: values 1, 0, 77, 3 give startMinute 3 * 256 + 77 = 845, so the entry starts
        // with "01. 14:05".
        String text = String.format("%02d. %02d:%02d %02d %02d %02d %02d", startHour,  hour, minute,
                        values[offset + 4],
                        values[offset + 5],
                        values[offset + 6],
                        values[offset + 7]
                );
           return text;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 4; i++)
        {
             builder.append("{" + formatEntry(i) + "}");
        }

        return builder.toString();

    }

}
