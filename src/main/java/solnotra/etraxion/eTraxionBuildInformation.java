/*
 * Build date, time and number read by eTraxion's version getters.
 */
package solnotra.etraxion;

class eTraxionBuildInformation
{
    static String date = "27-07-2025";
    static String time = "16:49:31";
    static String build = "2001";
}
