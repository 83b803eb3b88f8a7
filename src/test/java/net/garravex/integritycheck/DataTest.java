package net.garravex.integritycheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import net.sourceforge.jdistlib.T;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    static final String CSV = ",Treatment,,Control\n,50,,50\n"
            + "Age,45.2,8.1,44.9,7.9\nWeight,70.1,12.3,71.0,11.8";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void parsesTheFileAndWritesItBack() {
        Data data = new Data(CSV);
        assertEquals("Treatment", data.getGroups().get(0).getName());
        assertEquals(2, data.getGroups().size());
        assertEquals(50, data.getGroups().get(1).getSize());
        assertEquals("Weight", data.getVariables().get(1).getName());
        Value value = data.getVariables().get(1).getValues().get(1);
        assertEquals(71.0, value.getMean(), 0);
        assertEquals(11.8, value.getSd(), 0);
        assertEquals(50, value.getSize());

        Data back = new Data(data.toString());
        assertEquals(data.toString(), back.toString());
        assertEquals(44.9, back.getVariables().get(0).getValues().get(1).getMean(), 0);
    }

    @Test
    public void bothAnalysesTellAlikeFromDifferentGroups() {
        Data alike = new Data(",A,,B\n,50,,50\nX,10,2,10,2\nY,20,3,20,3\nZ,5,1,5,1");
        assertTrue(alike.analyse() < 0.05);
        assertTrue(alike.pValueAnalysis() < 0.05);

        Data different = new Data(",A,,B\n,50,,50\nX,10,2,30,2\nY,20,3,60,3\nZ,5,1,25,1");
        assertTrue(different.analyse() > 0.95);
        assertTrue(different.pValueAnalysis() > 0.95);

        // three groups take the ANOVA alone
        Data three = new Data(",A,,B,,C\n,50,,50,,50\nX,10,2,30,2,50,2\nY,20,3,60,3,90,3");
        assertTrue(three.analyse() > 0.95);
        assertTrue(three.pValueAnalysis() > 0.95);
    }

    @Test
    public void tTestPoolsVariancesThatTheFTestFindsAlike() {
        // SDs 11 and 10 (variance ratio 1.21) are alike for F(19, 59): the pooled t test applies
        Data data = new Data(",A,,B\n,20,,60\nX,10,11,16,10");
        double sp = Math.sqrt((19 * 121.0 + 59 * 100.0) / 78);
        double t = 6 / (sp * Math.sqrt(1 / 20.0 + 1 / 60.0));
        assertEquals(1 - 2 * T.cumulative(t, 78, false, false), data.pValueAnalysis(), 1e-4);
    }

    @Test
    public void sigStringNamesTheTailOrNotSignificant() {
        Data data = new Data(CSV);
        assertEquals(context.getString(R.string.sig_low_detail, "P = 0.01000"),
                data.getSigString(context, 0.01).getSigMsg());
        assertEquals(context.getString(R.string.sig_high_detail, "P = 0.99000"),
                data.getSigString(context, 0.99).getSigMsg());
        assertEquals(context.getString(R.string.sig_norm_detail), data.getSigString(context, 0.05).getSigMsg());
        assertEquals(context.getString(R.string.sig_norm_detail), data.getSigString(context, 0.95).getSigMsg());
    }

    @Test
    public void rejectsFewerThanThreeLinesOrTwoGroups() {
        String[] bad = {",A,,B\n,50,,50", ",A,\n,50,\nAge,45.2,8.1", "A\n50\nAge,45.2,8.1"};
        for (String csv : bad) {
            try {
                new Data(csv);
                fail(csv);
            } catch (AssertionError e) {
                assertEquals(String.valueOf(R.string.error_group_parsing), e.getMessage());
            }
        }
    }
}
