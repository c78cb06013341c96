/*
 * Runs main end to end, then clicks each tool button on the start screen and requires a new frame
 * of the expected kind to appear. All Swing access goes through onEdt. The helper polls the frame
 * list because a frame may show up some time after the click.
 */
package solnotra.etraxion;

import org.junit.jupiter.api.Test;
import solnotra.etraxion.reporting.ReportBuilderMain;

import java.awt.Frame;
import java.util.Arrays;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static solnotra.etraxion.reporting.TestSupport.button;
import static solnotra.etraxion.reporting.TestSupport.onEdt;

class StartScreenTest
{
    private static boolean showing(Predicate<Frame> which) throws Exception
    {
        // Polls up to 50 times with 100 ms sleeps, giving a frame about five seconds to show.
        for (int i = 0; i < 50; i++)
        {
            if (onEdt(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> f.isShowing() && which.test(f))))
            {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    void startScreenOpensTheTools() throws Exception
    {
        eTraxion.main(new String[0]);
        assertTrue(showing(f -> f instanceof StartScreen));
        StartScreen start = onEdt(() -> (StartScreen) Arrays.stream(Frame.getFrames())
            .filter(f -> f instanceof StartScreen).findFirst().get());

        onEdt(() ->
        {
            button(start.getRootPane(), "Report Builder").doClick();
            return null;
        });
        assertTrue(showing(f -> f instanceof ReportBuilderMain));

        onEdt(() ->
        {
            button(start.getRootPane(), "ZPE Editor").doClick();
            return null;
        });
        // Passes once any showing frame is neither a start screen nor a report builder, which is
        // the frame the ZPE Editor button is expected to open.
        assertTrue(showing(f -> !(f instanceof StartScreen || f instanceof ReportBuilderMain)));
    }
}
