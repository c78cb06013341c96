package solnotra.etraxion.reporting;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotNull;

class SmokeTest
{
    @Test
    void builderOpens() throws Exception
    {
        ReportBuilderMain main = TestSupport.newBuilder();
        assertNotNull(TestSupport.button(main.getRootPane(), "Save As"));
        assertNotNull(TestSupport.table(main));
    }
}
