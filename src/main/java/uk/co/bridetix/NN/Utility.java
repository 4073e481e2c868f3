package uk.co.bridetix.NN;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

// defaults and helpers shared by the network classes
public class Utility {
    public static final double defaultLearnRate = 0.5; // learning rate
    public static final double defaultActFuncOffset = 0.1; // added to the activation function's derivative
    public static final double defaultWeight = 0.5; // initial weights lie between -defaultWeight and defaultWeight

    // splits a line into its numbers (separated by spaces or tabs)
    private static String[] split(String line) {
        // Trimming stops leading whitespace from giving an empty first token. A blank line yields
        // no tokens, since "".split would give one empty token.
        line = line.trim();
        if (line.length() == 0) {
            return new String[0];
        }
        return line.split("\\s+");
    }

    // returns the ints of a line
    public static int[] parseIntArray(String line) {
        String[] tokens = split(line);
        int[] array = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            // A token that is not a number throws NumberFormatException, which is unchecked.
            array[i] = Integer.parseInt(tokens[i]);
        }
        return array;
    }

    // returns the doubles of a line
    public static double[] parseDoubleArray(String line) {
        String[] tokens = split(line);
        double[] array = new double[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            array[i] = Double.parseDouble(tokens[i]);
        }
        return array;
    }

    // returns a - b
    public static double[] subtractVectors(double[] a, double[] b) {
        // The result has a's length. A shorter b throws ArrayIndexOutOfBoundsException; extra
        // entries of b are ignored.
        double[] c = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            c[i] = a[i] - b[i];
        }
        return c;
    }

    // writes a vector as one line, with a comment if not null
    static void writeVector(double[] vector, String comment, BufferedWriter buffer) throws IOException {
        for (int i = 0; i < vector.length; i++) {
            // Double's string form reads back to the same value, so a write and read round trip is
            // exact. Every number, the last too, is followed by a space.
            buffer.write(vector[i] + " ");
        }
        if (comment != null) {
            buffer.write("\t# " + comment);
        }
        // Always "\n", not the platform line separator.
        buffer.write("\n");
    }

    // reads a line of n doubles, ignoring comments
    static double[] readVector(int n, BufferedReader buffer) throws IOException, NNException {
        String line = buffer.readLine();
        if (line == null) {
            // Running out of lines is an NNException, not a null vector.
            throw new NNException("unexpected end of file");
        }

        // remove comments
        int comm = line.indexOf("#");
        if (comm >= 0) {
            // Everything from the first '#' is dropped, including a comment-only line, which then
            // fails the count check.
            line = line.substring(0, comm);
        }

        double[] vector = parseDoubleArray(line);
        if (vector.length != n) {
            // The message shows the line with its comment already stripped.
            throw new NNException("expected " + n + " numbers: " + line);
        }
        return vector;
    }
}
