/*
 * Keeps summary statistics (mean, SD and size) for named variables measured in named groups, read
 * from comma-separated text, built empty or drawn at random, and turns them into p-values. Groups
 * and each variable's values are parallel lists: value j of every variable belongs to group j, and
 * addGroup and addVariable insert at matching positions to keep that pairing. pValueAnalysis runs
 * a t test and/or ANOVA per variable from the summaries alone and merges the per-variable results
 * with Stouffer's method, sum of z over the square root of the count. analyse instead scores every
 * group mean against its variable's population mean and tests the spread of those scores with a
 * chi-square distribution.
 */
package net.garravex.integritycheck;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

import net.sourceforge.jdistlib.ChiSquare;
import net.sourceforge.jdistlib.F;
import net.sourceforge.jdistlib.T;

class Data implements Serializable {

    /**
     * Group order here fixes the column order of every variable's value list.
     */
    private ArrayList<Group> mGroups;
    private ArrayList<Variable> mVariables;
    /**
     * Used only by randomSamples to draw values; Random is serializable, so it survives
     * serialization with the rest.
     */
    private final Random mRandom;

    /**
     * Search tolerance for pToZ; the interval [-Z_MAX, Z_MAX] is halved until narrower than this.
     */
    private final static double Z_EPSILON = 0.000001;
    private final static double Z_MAX = 6;

    /**
     * Maps a z score to the standard normal lower-tail probability; x is half of |z|, so the
     * saturating branch covers |z| above 6, where the result is taken as exactly 0 or 1.
     */
    private static double zToP(double z) {
        // Polynomial approximation of the standard normal cumulative probability for z

        double y;

        if (z == 0.0)
            y = 0.0;
        else {
            double x = 0.5 * Math.abs(z);
            if (x > 3.0)
                y = 1.0;
            else if (x < 1.0) {
                double w = x * x;
                y = ((((((((0.000124818987 * w
                        - 0.001075204047) * w + 0.005198775019) * w
                        - 0.019198292004) * w + 0.059054035642) * w
                        - 0.151968751364) * w + 0.319152932694) * w
                        - 0.531923007300) * w + 0.797884560593) * x * 2.0;
            } else {
                // The second polynomial is centred on x = 2, so it is written in the shifted
                // variable.
                x -= 2.0;
                y = (((((((((((((-0.000045255659 * x
                        + 0.000152529290) * x - 0.000019538132) * x
                        - 0.000676904986) * x + 0.001390604284) * x
                        - 0.000794620820) * x - 0.002034254874) * x
                        + 0.006549791214) * x - 0.010557625006) * x
                        + 0.011630447319) * x - 0.009279453341) * x
                        + 0.005353579108) * x - 0.002141268741) * x
                        + 0.000535310849) * x + 0.999936657524;
            }
        }
        // y approximates the two-sided mass between -|z| and |z|, so the sign picks the tail; z =
        // 0 gives y = 0 and returns 0.5.
        return z > 0.0 ? ((y + 1.0) * 0.5) : ((1.0 - y) * 0.5);

    }

    /**
     * Inverts zToP, which rises with z; p outside [0, 1] returns -1, and p of 0 or 1 converges to
     * about -6 or +6.
     */
    private static double pToZ(double p) {
        // Converts p to z using binary search.
        // slow but simple.

        if (p < 0 || p > 1)
            return -1;

        double z = 0;
        double minz = -Z_MAX;
        double maxz = Z_MAX;

        double pValue;

        // Each pass halves an interval of width 12, so about 24 passes bring it under 0.000001.
        while ((maxz - minz) > Z_EPSILON) {
            pValue = zToP(z);
            // The probability at z is already above the target, so the answer lies below z and the
            // upper bound moves down.
            if (pValue > p)
                maxz = z;
            else
                minz = z;

            z = (maxz + minz) * 0.5;
        }
        return z;
    }

    /**
     * Both tails are flagged: below 0.05 as low and above 0.95 as high; anything between is
     * reported as normal without a number.
     */
    SigClass getSigString(Context context, double pValue) {

        String pValueStr;

        if (pValue >= 0.05 && pValue <= 0.95)
            pValueStr = context.getString(R.string.ns);
        else
            pValueStr = String.format(Locale.ENGLISH, "P = %.5f", pValue);


        SigClass sigClass = new SigClass();

        if (pValue < 0.05)
            sigClass.setSigMsg(context.getString(R.string.sig_low_detail, pValueStr)); // Low
        else if (pValue > 0.95)
            sigClass.setSigMsg(context.getString(R.string.sig_high_detail, pValueStr)); // High
        else
            sigClass.setSigMsg(context.getString(R.string.sig_norm_detail)); // Normal


        return sigClass;
    }

    /**
     * Uses only the first two values of the variable, so it needs at least two groups; the result
     * is one minus the two-sided p-value.
     */
    private double getStudentT(Variable v) {

        double t, df;

        int nX = v.getValues().get(0).getSize();
        int nY = v.getValues().get(1).getSize();

        double sdX = v.getValues().get(0).getSd();
        double sdY = v.getValues().get(1).getSd();

        double varX = Math.pow(sdX, 2);
        double varY = Math.pow(sdY, 2);

        double meanX = v.getValues().get(0).getMean();
        double meanY = v.getValues().get(1).getMean();

        double varRatio = varX / varY;

        // The F distribution with nX-1 and nY-1 degrees of freedom bounds the variance ratio;
        // jdistlib's quantile flags here ask for the lower tail on a plain (not log) scale.
        F f = new F(nX - 1, nY - 1);        // Fisher test
        double fu = f.quantile(0.975, true, false);
        double fl = f.quantile(0.025, true, false);
        // A variance ratio outside the two-sided 95% F bounds chooses the Welch branch, one
        // within them the pooled branches below.
        boolean withinF = !(varRatio > fu) && !(varRatio < fl);

        boolean equalSize = nX == nY;

        /* The t test for two means with unequal variances, often called Satterthwaite or Welch’s t test */
        if (!withinF) {

            // The mean difference is taken as absolute, so t is never negative.
            t = Math.abs(meanX - meanY) / Math.sqrt((varX / nX) + (varY / nY));

            double temp1 = (varX / nX + varY / nY);
            double temp2 = Math.pow(temp1, 2);
            double temp3 = Math.pow(varX / nX, 2);
            double temp4 = Math.pow(varY / nY, 2);
            temp3 /= (nX - 1);
            temp4 /= (nY - 1);

            // Welch-Satterthwaite degrees of freedom, usually not a whole number.
            df = temp2 / (temp3 + temp4);
        }
        /* 2. The t test for two means with equal unknown variances, often called Student’s t test */
        else if (equalSize) {

            // With equal sizes the pooled variance reduces to the plain average of the two
            // variances.
            double varAve = (varX + varY) / 2.0;
            t = Math.abs(meanX - meanY) / (Math.sqrt(varAve) * Math.sqrt(2.0 / nX));
            // Equals 2(nX - 1), the same as nX + nY - 2 when the sizes match.
            df = (nX - 1) + (nX - 1) + 2 - 2;
        }

        //   3. The t test for two means with equal unknown variances, often called Student’s t test
        else {
            df = nX + nY - 2;

            // Pooled SD weights each variance by its degrees of freedom.
            double SP = Math.sqrt(
                                    (
                                        (nX - 1) * varX +
                                        (nY - 1) * varY
                                    )/df
            );
            t = Math.abs(meanX - meanY) / (
                                          SP *
                                          Math.sqrt(
                                                    1/(double)nX + 1/(double)nY
                                          )
            );        }

        // Upper tail times two gives the two-sided p; t = 0 gives 0.5 * 2 = 1, so the value
        // returned below is 0.
        double pValue = T.cumulative(t, df, false, false) * 2;
        pValue = 1 - pValue;

        return pValue;
    }

    /**
     * One-way ANOVA rebuilt from summary statistics; needs the variable's population value to hold
     * the grand mean and total size, and returns the lower-tail F probability, that is one minus
     * the usual p-value.
     */
    private double getANOVA(Variable v) {

        double MSB = 0;
        double MSE = 0;
        int numberOfGroups = v.getValues().size();
        int totalN = v.getPopValue().getSize();
        double popMean = v.getPopValue().getMean();

        for (int i = 0; i < v.getValues().size(); i++) {

            Value val = v.getValues().get(i);
            double mean = val.getMean();
            double sd = val.getSd();
            int N = val.getSize();

            // Between-groups mean square: each group's squared distance from the grand mean,
            // weighted by its size, over k - 1.
            MSB += Math.pow(mean - popMean, 2) * N /
                   (numberOfGroups - 1);

            // Builds N synthetic points whose mean is the group mean and whose squared deviations
            // sum to (N-1)*sd^2: N-1 points sit eps above the mean and the last balances them. For
            // N = 4, sd = 2, eps = 1: deviations 1, 1, 1 and -3 give 3 + 9 = 12 = 3 * 2^2.
            for (int j = 0; j < N; j++) {
                double eps = sd / Math.sqrt(N);
                double sample;
                if (j == N - 1)
                    sample = mean * N - (N - 1) * (mean + eps);
                else
                    sample = mean + eps;

                // Summing over every group gives the within-groups mean square with totalN - k
                // degrees of freedom.
                MSE += Math.pow(sample - mean, 2) / (totalN - numberOfGroups);
            }
        }

        double fRatio = MSB / MSE;

        return F.cumulative(
                fRatio,
                numberOfGroups - 1,
                totalN - numberOfGroups,
                true,
                false);
    }

    /**
     * Merges 10000 uniform random p-values the same way pValueAnalysis does; since their z scores
     * sum to a standard normal after scaling, the result is itself roughly uniform on (0, 1).
     */
    static double testPValueMethod() {
        final int N = 10000;
        Random r = new Random();
        double sum_z = 0;

        for (int i = 0; i < N; i++) {
            sum_z += pToZ(r.nextDouble());
        }
        return (zToP(sum_z / Math.sqrt(N)));
    }

    double pValueAnalysis() {

        double[] pValueRandom = new double[mVariables.size()];
        double[] pValueOfVariable;

        for (int i = 0; i < pValueRandom.length; i++) {
            Variable v = mVariables.get(i);

            // Two-group variables get both the t test and ANOVA and keep the smaller result; any
            // other count runs ANOVA alone, and index 0 and the last index are then the same slot.
            if(v.getValues().size() == 2)
                pValueOfVariable = new double[2];
            else pValueOfVariable = new double[1];

            if(pValueOfVariable.length > 1)
                pValueOfVariable[0] = getStudentT(v);
            pValueOfVariable[pValueOfVariable.length - 1] = getANOVA(v);

            pValueRandom[i] = Math.min(pValueOfVariable[0], pValueOfVariable[pValueOfVariable.length - 1]);
        }

        double sum = 0.0;

        // Stouffer combination: z scores are summed and scaled by the square root of the variable
        // count; with no variables this is 0/0 and the result is NaN.
        for (double pValueRandomTMP : pValueRandom)
            sum += pToZ(pValueRandomTMP);

        return zToP(sum / Math.sqrt(pValueRandom.length));
    }

    /**
     * Refreshes each variable's population value before using its mean, so it does not rely on
     * earlier calls.
     */
    double analyse() {

        double[] z = new double[mVariables.size() * mGroups.size()];
        double semPop[] = new double[mVariables.size()];
        double sum = 0.0;
        for (int i = 0; i < semPop.length; i++) {
            mVariables.get(i).setPopValue();
            double sd =  0.0;
            // Averages the groups' standard errors sd/sqrt(n) to get one scale per variable; the
            // divisor is the group count, so each variable is expected to have one value per
            // group.
            for( Value val: mVariables.get(i).getValues()){
                sd += val.getSd() / Math.sqrt(val.getSize());
            }

            semPop[i] = sd / mGroups.size();
        }

        int index = 0;
        for (int i = 0; i < mVariables.size(); i++) {
            for (int j = 0; j < mGroups.size(); j++) {
                // Standardised gap between a group mean and its variable's population mean.
                z[index] = (mVariables.get(i).getValues().get(j).getMean() - mVariables.get(i).getPopValue().getMean()) / semPop[i];
                sum += z[index];
                index++;
            }
        }
        double mean = sum / z.length;
        sum = 0.0;
        for (double zTemp : z) {
            sum += Math.pow(zTemp - mean, 2);
        }
        // The division and multiplication cancel, leaving the plain sum of squared deviations,
        // which is compared with a chi-square on cells minus one degrees of freedom; 2 variables
        // by 3 groups give 6 scores and 5 degrees of freedom.
        sum = (sum / (z.length - 1)) * (z.length - 1);

        return ChiSquare.cumulative(sum,mVariables.size() * mGroups.size() - 1, true, false);

    }

    Data(String cvsString) {
        mRandom = new Random();
        resolveCVSData(cvsString);
    }

    private boolean hasVariable(String variableName) {

        for (Variable v : mVariables)
            if (v.getName().equals(variableName))
                return true;

        return false;

    }

    /**
     * Picks the lowest unused name G0, G1, ... and a size of 10; an index past the end appends,
     * otherwise inserts, and every variable gets a zero value at the same position so columns stay
     * aligned.
     */
    void addGroup(int groupIndex) {
        int i = 0;
        String name = "G" + i;

        while(hasGroup(name)){
            i++;
            name = "G" + i;
        }
        Group g = new Group(name,10);

        Value val;
        if(groupIndex > mGroups.size()) {
            mGroups.add(g);
            for(Variable v:mVariables){
                val = new Value(0.0,0.0,10);
                v.getValues().add(val);
            }
        }else {
            mGroups.add(groupIndex,g);
            for(Variable v:mVariables){
                val = new Value(0.0,0.0,10);
                v.getValues().add(groupIndex,val);
            }
        }
    }

    private boolean hasGroup(String name) {
        for(Group g:mGroups){
            if (g.getName().equals(name))
                return true;

        }
        return false;
    }

    /**
     * Names the variable with the lowest unused V number and gives it one zero value per group,
     * sized like the group, plus a population value whose size is the sum of the group sizes.
     */
    void addVariable(int variableIndex) {
        int i = 0;
        String name = "V" + i;
        while(hasVariable(name)){
            i++;
            name = "V" + i;
        }
        int nPopTemp = 0;
        Variable v = new Variable(name);
        for(i = 0; i < mGroups.size();i++){
            nPopTemp += mGroups.get(i).getSize();
            Value val = new Value(0.0,0.0,mGroups.get(i).getSize());
            v.getValues().add(val);
        }

        v.setPopValue(new Value(0.0,0.0,nPopTemp));

        if(mVariables.size() < variableIndex)
            mVariables.add(v);
        else
            mVariables.add(variableIndex, v);
    }

    /**
     * Used by randomSamples, which fills both lists itself.
     */
    private Data() {
        mGroups = new ArrayList<>();
        mVariables = new ArrayList<>();
        mRandom = new Random();
    }

    /**
     * Creates groups G0.. with the given sizes and nVar variables whose values are all zero with
     * matching sizes.
     */
    Data(int[] NArray, int nVar){
        mRandom = new Random();
        mGroups = new ArrayList<>();

        for(int i = 0; i < NArray.length; i++) {
            Group g = new Group("G" + i, NArray[i]);
            mGroups.add(g);
        }

        mVariables = new ArrayList<>();

        for(int i = 0 ; i < nVar; i++) {
            int nPopTemp = 0;
            Variable v = new Variable("V" + i);
            for (int n:NArray){
                nPopTemp += n;
                Value val = new Value(0.0,0.0,n);
                v.getValues().add(val);
            }

            v.setPopValue(new Value(0.0,0.0,nPopTemp));
            mVariables.add(v);
        }
    }

    private static double getMean(double [] val){

        double res = 0.0;

        for(double temp:val)
            res += temp;

        res /= val.length;

        return res;
    }

    /**
     * Sample SD with an n - 1 divisor; a single value gives 0/0, so NaN.
     */
    private static double getSD(double [] val, double mean){

        double res = 0.0;

        for(double temp:val)
            res += Math.pow(mean - temp,2);

        res /= (val.length - 1);

        return Math.sqrt(res);
    }

    /**
     * Draws num points uniformly from mean ± 3 sd and returns their observed mean and SD, not the
     * requested ones; a uniform of width 6 sd has SD 6 sd/sqrt(12), about 1.73 sd, so the returned
     * SD lands near that.
     */
    private static Value getRandomValue(int num, double mean, double sd, Random r){

        double []values = new double[num];

        for (int i = 0; i < values.length; i++) {
            double a = mean - 3*sd;
            double b = mean + 3*sd;
            values[i] = a + r.nextDouble() * (b - a);
        }


        mean = getMean(values);
        sd = getSD(values, mean);

        return new Value(mean, sd, num);
    }

    static Data randomSamples(RandomSample randomSample) {

        Data d = new Data();

        Group g;
        d.mGroups.clear();
        for (int i = 0; i < randomSample.getSampleSizes().length; i++){
            g = new Group("G" + i, randomSample.getSampleSizes()[i]);
            d.mGroups.add(g);
        }



        d.mVariables.clear();
        Variable v;
        Value val;
        for (int i = 0; i < randomSample.getNumOfVariables(); i++){
            v = new Variable("V" + i);
            for (int j = 0; j < randomSample.getSampleSizes().length; j++){
                val = getRandomValue(randomSample.getSampleSizes()[j],
                        randomSample.getVariableMeans()[i],
                        randomSample.getVariableSDs()[i],
                        d.mRandom);

                v.getValues().add(val);
                // Recomputed after each group is added, so it covers every group once the inner
                // loop ends.
                v.setPopValue();
            }
            d.mVariables.add(v);
        }

        return d;
    }

    @SuppressWarnings("unused")
    private void resolveCarlisleData(String s) {

        s = s.trim();

        String[] lines = s.split("\\n");
        String[] tokens;

        mGroups = new ArrayList<>();
        mVariables = new ArrayList<>();

        Variable v = new Variable("V" + 0);

        double mean;
        double sd;
        int n;
        int i = 0;
        for (String line : lines) {
            tokens = line.split(",");
            int groupIndex = Integer.valueOf(tokens[0].trim());
            n = Integer.valueOf(tokens[1].trim());
            if (mGroups.size() < groupIndex) {
                Group g = new Group("G" + groupIndex, n);
                mGroups.add(g);
            }

            if (groupIndex == 1) {
                if (i > 0){
                    v.setPopValue();
                    mVariables.add(v);
                }
                i++;
                v = new Variable("V" + i);
            }


            mean = Double.valueOf(tokens[2].trim());
            sd = Double.valueOf(tokens[3].trim());

            Value val = new Value(mean, sd, n);
            v.getValues().add(val);
        }
        v.setPopValue();
        mVariables.add(v);
    }

    /**
     * Expects a row of group names, a row of group sizes, then one row per variable holding its
     * name and then mean, SD pairs, one pair per group.
     */
    private void resolveCVSData(String s) {

        // Remove double and single quotes
        s = s.replace("\"", "");
        s = s.replace("'", "");

        String[] lines = s.split("\\n");
        // Make sure data length is ok, if not throw an error
        if(lines.length < 3)
            throw new AssertionError(R.string.error_group_parsing);

        String[] groupNames = lines[0].split(",");
        String[] groupNumbers = lines[1].split(",");

        // Check to make sure that at least there are 2 groups, if not, throw an error
        if(groupNames.length < 2 ||
           groupNumbers.length < 2 ||
           groupNames.length != groupNumbers.length)
            throw new AssertionError(R.string.error_group_parsing);
        mGroups = new ArrayList<>();

        String str1, str2;
        for(int i = 0;i < groupNames.length; i++) {
            // Blank header cells mark the name column and the SD columns, so only named columns
            // become groups and group k sits at column 2k + 1.
            if(!groupNames[i].trim().isEmpty()) {
                str1 = groupNames[i];
                str2 = groupNumbers[i];
                Group g = new Group(str1.trim(), Integer.valueOf(str2.trim()));
                mGroups.add(g);
            }
        }
        // Columns without a name (the first and each SD column) hold no group, so count groups too
        if(mGroups.size() < 2)
            throw new AssertionError(R.string.error_group_parsing);

        mVariables = new ArrayList<>();

        String[] token;
        for (int r = 2; r < lines.length; r++) {
            token = lines[r].split(",");
            str1 = token[0].trim();

            Variable v = new Variable(str1);

            double mean;
            double sd;
            int N;
            for(int i = 1; i < token.length; i += 2){

                mean = Double.valueOf(token[i].trim());
                sd = Double.valueOf(token[i + 1].trim());
                // Pair starting at column i belongs to group (i-1)/2: columns 1-2 to group 0, 3-4
                // to group 1. Malformed numbers throw NumberFormatException.
                N = mGroups.get((i - 1)/2).getSize();

                Value val = new Value(mean, sd, N);
                v.getValues().add(val);
            }
            v.setPopValue();
            mVariables.add(v);
        }
    }

    /**
     * Returns the list itself, so edits through it change this object.
     */
    @SuppressWarnings("WeakerAccess") ArrayList<Group> getGroups() {
        return mGroups;
    }

    ArrayList<Variable> getVariables() {
        return mVariables;
    }

    /**
     * Writes the same layout resolveCVSData reads: names and sizes in odd columns, null cells in
     * the rest; stripping the brackets and nulls that Arrays.toString leaves turns these into
     * blank cells separated by ", ", and the parser trims the spaces.
     */
    @Override
    public String toString() {

        String[] header1 = new String[mGroups.size() * 2 + 1];
        String[] header2 = new String[mGroups.size() * 2 + 1];

        for (int i = 0; i < mGroups.size(); i++) {
            header1[i*2 + 1] = mGroups.get(i).getName();
            header2[i*2 + 1] = String.valueOf(mGroups.get(i).getSize());
        }

        StringBuilder res= new StringBuilder();

        res.append(Arrays.toString(header1));
        res.append("\n");

        res.append(Arrays.toString(header2));
        res.append("\n");

        Variable var;
        Value val;

        for (int i = 0; i < mVariables.size(); i++) {
            var = mVariables.get(i);
            String[] arr = new String[header1.length];
            arr[0] = var.getName();
            for (int j = 0; j < var.getValues().size(); j++) {
                val = var.getValues().get(j);
                arr[j * 2+1] = String.valueOf(val.getMean());
                arr[j * 2 + 2] = String.valueOf(val.getSd());
            }
            res.append(Arrays.toString(arr));
            res.append("\n");
        }

        return res.toString().trim().replace("null","").replace("[","").replace("]","");
    }

}
