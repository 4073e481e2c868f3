/*
 * Holds training patterns that all share one input and output size, fixed at construction. add
 * checks every pattern against those sizes. write and read each run on a new thread and report
 * back only through Listener callbacks. The text file holds a header line of the two sizes, then,
 * for each pattern, a "pattern" line followed by the lines the pattern writes itself. train runs
 * every pattern through a Network n times, and Network.train calls it on its own thread after
 * checking the sizes match.
 */
package uk.co.bridetix.NN;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

// contains training patterns
public class TrainingPatternCollection {
    /**
     * Both sizes never change after construction, so every added or read pattern must match them.
     */
    int numinputs; // must match network's number of inputs
    int numoutputs; // must match network's number of outputs
    List<TrainingPattern> patterns; // the training patterns
    /**
     * Changed only after a write or read succeeds, and used as the target when write gets a null
     * path.
     */
    String lastpath = "Untitled.txt"; // path of last pattern read/write

    // create a pattern given the net's number of inputs/outputs
    public TrainingPatternCollection(int _numinputs, int _numoutputs) {
        numinputs = _numinputs;
        numoutputs = _numoutputs;
        // Without this the list would be null and add, numPatterns and train would fail.
        clear();
    }

    // getters
    public String getLastPath() {
        return lastpath;
    }

    // writes the pattern to a file
    public void write(String _filepath, Listener callback) {
        write(_filepath, true, callback);
    }

    /**
     * With doComments, tab-prefixed "#" notes are appended, which read strips again. The call
     * returns at once and the outcome arrives on the writer thread.
     */
    public void write(String _filepath, boolean doComments, Listener callback) {

        final String filepath;
        if (_filepath == null) {
            filepath = lastpath;
        } else {
            filepath = _filepath;
        }

        // The file may not exist yet when write returns, so wait for nnDoneWritePat before reading
        // it.
        Thread t = new Thread() {
            public void run() {

                try {

                    FileWriter fileWriter = new FileWriter(filepath);
                    BufferedWriter buffer = new BufferedWriter(fileWriter);

                    // write the number of inputs and outputs
                    buffer.write(numinputs + " " + numoutputs);
                    if (doComments) {
                        buffer.write("\t\t\t\t# Network inputs/outputs");
                    }
                    buffer.write("\n");

                    // write all the patterns
                    for (int i = 0; i < patterns.size(); i++) {
                        TrainingPattern pat = patterns.get(i);

                        // read scans for this header word to know where each pattern's lines
                        // begin.
                        buffer.write("pattern");
                        if (doComments) {
                            buffer.write("\t\t\t\t# header (pattern " + i + ")");
                        }
                        buffer.write("\n");
                        pat.write(buffer, doComments, callback);
                    }

                    // Closing flushes the buffered text, so lastpath and the success callback come
                    // only after the data is on disk.
                    buffer.close();

                    lastpath = filepath;
                    if (callback != null) {
                        callback.nnDoneWritePat(filepath);
                    }

                } catch (Exception e) {
                    // Any failure gives nnError then nnDoneWritePat(null). With no callback, the
                    // failure goes unreported.
                    if (callback != null) {
                        callback.nnError("pattern write error: " + filepath);
                        callback.nnDoneWritePat(null);
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Always writes with comments, to the path of the last successful read or write.
     */
    public void writeagain(Listener callback) {
        write(lastpath, callback);
    }

    // reads the pattern from a file
    public void read(String filepath, Listener callback) {

        // Patterns read here are appended to the current list, because the list is not cleared
        // first.
        Thread t = new Thread() {
            public void run() {

                try {

                    FileReader fileReader = new FileReader(filepath);
                    BufferedReader buffer = new BufferedReader(fileReader);

                    // read the number of inputs and outputs
                    if (buffer.ready()) {
                        // ready() is false for an empty file, which then takes the error branch
                        // below.
                        String line = buffer.readLine();

                        // remove comments
                        int comm = line.indexOf("#");
                        if (comm >= 0) {
                            line = line.substring(0, comm);
                        }

                        // check size is correct
                        int[] patArgs = Utility.parseIntArray(line);
                        // For example, "3 1 # Network inputs/outputs" trims to "3 1 " and parses
                        // to [3, 1]. That passes for a 3-input, 1-output collection.
                        if (patArgs.length != 2) {
                            buffer.close();
                            if (callback != null) {
                                callback.nnError("pattern read: network inputs/outputs must be two ints: " + filepath);
                                callback.nnDoneReadPat(null);
                            }
                            return;
                        }
                        if (patArgs[0] != numInputs()) {
                            buffer.close();
                            if (callback != null) {
                                callback.nnError("pattern read: input layer doesn't match: " + filepath);
                                callback.nnDoneReadPat(null);
                            }
                            return;
                        }
                        if (patArgs[1] != numOutputs()) {
                            buffer.close();
                            if (callback != null) {
                                callback.nnError("pattern read: output layer doesn't match: " + filepath);
                                callback.nnDoneReadPat(null);
                            }
                            return;
                        }

                    } else {
                        // No header line could be read, so nothing is added.
                        buffer.close();
                        if (callback != null) {
                            callback.nnError("pattern read error: " + filepath);
                            callback.nnDoneReadPat(null);
                        }
                        return;
                    }

                    // read all the patterns
                    while (buffer.ready()) {
                        // Any line other than a header is skipped, which lets blank and
                        // comment-only lines sit between patterns.
                        String line = buffer.readLine();

                        // remove comments
                        int comm = line.indexOf("#");
                        if (comm >= 0) {
                            line = line.substring(0, comm);
                        }

                        // read pattern if headerline
                        if (line.indexOf("pattern") >= 0) {
                            // The pattern reads its own values from the same reader. If add
                            // rejects it, the catch below runs, and patterns added before that
                            // point stay in the list.
                            add(new TrainingPattern(buffer, numinputs, numoutputs, callback));
                        }
                    }

                    buffer.close();

                    // Set only when the whole file was read without error.
                    lastpath = filepath;
                    if (callback != null) {
                        callback.nnDoneReadPat(filepath);
                    }

                } catch (Exception e) {
                    // A failure midway still reports nnDoneReadPat(null), even though some
                    // patterns may already have been appended.
                    if (callback != null) {
                        callback.nnError("pattern read error: " + filepath);
                        callback.nnDoneReadPat(null);
                    }
                }
            }
        };
        t.start();
    }

    public void readagain(Listener callback) {
        read(lastpath, callback);
    }

    // getters
    public int numPatterns() {
        return patterns.size();
    }

    public int numInputs() {
        return numinputs;
    }

    public int numOutputs() {
        return numoutputs;
    }

    // removes all the tranining-patterns
    public void clear() {
        // A new list replaces the old one, so an array already taken by a running train is
        // unaffected.
        patterns = new ArrayList<TrainingPattern>();
    }

    // add a training-pattern
    public void add(TrainingPattern p) throws NNException {
        // Rejects a pattern whose sizes differ from the collection's, and leaves the list
        // unchanged.
        if (numinputs != p.numInputs()) {
            throw new NNException("input size doesn't match");
        }
        if (numoutputs != p.numOutputs()) {
            throw new NNException("output size doesn't match");
        }
        patterns.add(p);
    }

    // create a new training-pattern
    public void add(double[] inputs, double[] outputs) throws NNException {
        // Checks the array lengths before building the pattern, so a mismatch adds nothing.
        if (numinputs != inputs.length) {
            throw new NNException("input size doesn't match");
        }
        if (numoutputs != outputs.length) {
            throw new NNException("output size doesn't match");
        }
        patterns.add(new TrainingPattern(inputs, outputs));
    }

    // trains the net with the tarining-patterns n times through
    public void train(Network network, int n) {
        train(network, n, null);
    }

    // same as above with callback on completion
    public void train(Network network, int n, Listener callback) {
        // Works on a snapshot, so patterns added while training runs are not used in this run.
        TrainingPattern[] patternArray = getArray();
        // A count below 1 still trains once; for example, n = 0 gives one pass.
        if (n < 1) {
            n = 1;
        }
        // Each pass visits the patterns in insertion order, so 4 patterns with n = 10 makes 40
        // TrainingPattern.train calls.
        for (int e = 0; e < n; e++) {
            for (int i = 0; i < patternArray.length; i++) {
                patternArray[i].train(network);
            }
        }
        // Called on whatever thread ran train, which is the worker thread when started through
        // Network.train.
        if (callback != null) {
            callback.nnDoneTrain();
        }
    }

    // returns the training-patterns as array
    private TrainingPattern[] getArray() {
        // Copies the list into an array sized at that moment.
        TrainingPattern[] patternArray = new TrainingPattern[patterns.size()];
        for (int i = 0; i < patterns.size(); i++) {
            patternArray[i] = patterns.get(i);
        }
        return patternArray;
    }
}
