package uk.co.bridetix.NN;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

// an input-vector with its target output-vector
public class TrainingPattern {
    double[] inputs; // the input-vector
    double[] outputs; // the target output-vector

    // create a pattern from its vectors
    public TrainingPattern(double[] _inputs, double[] _outputs) {
        // Stores the arrays themselves; changing them afterwards changes the pattern.
        inputs = _inputs;
        outputs = _outputs;
    }

    // reads the pattern that write wrote
    public TrainingPattern(BufferedReader buffer, int numinputs, int numoutputs, Listener callback) throws IOException, NNException {
        // Reads the input line, then the output line, the order write uses. It throws NNException
        // at end of file or on a wrong count.
        this(Utility.readVector(numinputs, buffer), Utility.readVector(numoutputs, buffer));
    }

    // getters
    public int numInputs() {
        return inputs.length;
    }

    public int numOutputs() {
        return outputs.length;
    }

    // back-propogates the pattern through the network once
    public void train(Network network) {
        network.backProp(inputs, outputs);
    }

    // writes the inputs and outputs, a line each
    public void write(BufferedWriter buffer, boolean doComments, Listener callback) throws IOException {
        // The comments are optional because readVector drops everything from '#', so both forms
        // read back the same.
        Utility.writeVector(inputs, doComments ? "inputs" : null, buffer);
        Utility.writeVector(outputs, doComments ? "outputs" : null, buffer);
    }
}
