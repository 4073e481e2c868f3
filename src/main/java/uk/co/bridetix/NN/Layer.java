package uk.co.bridetix.NN;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Random;

// a layer of sigmoid neurons
public class Layer {
    double[][] weights; // weights[j] holds neuron j's input weights, then its bias
    double[] inputs; // inputs of the last propogate
    double[] outputs; // outputs of the last propogate
    static Random random = new Random(); // for init

    // creates a layer of numoutputs neurons, each with numinputs inputs
    public Layer(int numoutputs, int numinputs) {
        // The extra column holds the bias, so numInputs is the row length minus one.
        weights = new double[numoutputs][numinputs + 1];
    }

    // getters
    public int numInputs() {
        // A layer of zero neurons has no weights[0], so this throws.
        return weights[0].length - 1;
    }

    public int numOutputs() {
        return weights.length;
    }

    // sets every weight to a random value between -w and w
    public void init(double w) {
        for (int j = 0; j < weights.length; j++) {
            for (int i = 0; i < weights[j].length; i++) {
                // nextDouble lies in [0, 1), so each weight lies in [-w, w); with w = 0.5 that is
                // [-0.5, 0.5).
                weights[j][i] = (random.nextDouble() * 2 - 1) * w;
            }
        }
    }

    // returns the output-vector for the input-vector
    public double[] propogate(double[] _inputs) {
        // Keeps the caller's array itself, not a copy. backProp reads it, so it must not change
        // between propogate and backProp.
        inputs = _inputs;
        // A fresh array each call, so an array returned earlier is never overwritten.
        outputs = new double[numOutputs()];
        int bias = numInputs();
        for (int j = 0; j < outputs.length; j++) {
            // Starts from the bias. With weights {2, -1} and input 3, x = -1 + 2*3 = 5 and the
            // output is sigmoid(5), about 0.993.
            double x = weights[j][bias];
            for (int i = 0; i < bias; i++) {
                x += weights[j][i] * inputs[i];
            }
            outputs[j] = 1 / (1 + Math.exp(-x));
        }
        return outputs;
    }

    // adjusts the weights by the error-vector of the last propogate
    // returns the input-error-vector
    public double[] backProp(double[] errors, double actfuncoff, double learnrate) {
        int bias = numInputs();
        double[] inputErrors = new double[bias];
        for (int j = 0; j < outputs.length; j++) {
            // out*(1-out) nears 0 as the output nears 0 or 1. Adding actfuncoff keeps delta from
            // vanishing there.
            double delta = errors[j] * (outputs[j] * (1 - outputs[j]) + actfuncoff);
            for (int i = 0; i < bias; i++) {
                // Accumulated before the weight below changes, so the input error uses the weight
                // that produced the output.
                inputErrors[i] += weights[j][i] * delta;
                weights[j][i] += learnrate * delta * inputs[i];
            }
            // The bias is updated as a weight whose input is always 1.
            weights[j][bias] += learnrate * delta;
        }
        return inputErrors;
    }

    // writes a line of weights per neuron, the comment on the first
    public void write(String comment, BufferedWriter buffer, Listener callback) throws IOException {
        for (int j = 0; j < weights.length; j++) {
            Utility.writeVector(weights[j], comment, buffer);
            comment = null;
        }
    }

    // reads the lines that write wrote
    public void read(BufferedReader buffer, Listener callback) throws IOException, NNException {
        for (int j = 0; j < weights.length; j++) {
            // Each row gets a new array of the same length. If a later row fails, the rows before
            // it are already replaced.
            weights[j] = Utility.readVector(weights[j].length, buffer);
        }
    }
}
