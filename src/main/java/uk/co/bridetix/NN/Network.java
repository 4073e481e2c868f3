package uk.co.bridetix.NN;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;

// back-propagation neural network
public class Network {
    double learnrate; // learning rate
    double actfuncoff; // activation function coefficient
    Layer[] layers; // the neuron layers
    String lastpath = "Untitled.txt"; // path of last network read/write

    // creates a new network
    public Network(int[] numNodes, double _learnrate, double _actfuncoff) {
        // With fewer than two node counts the exception is caught here and no layers are created.
        try {
            checkNumNodes(numNodes.length);

            // set the parameters
            learnrate = _learnrate;
            actfuncoff = _actfuncoff;

            // create layers
            layers = new Layer[numNodes.length - 1];
            for (int i = 0; i < layers.length; i++) {
                int numinputs = numNodes[i];
                int numoutputs = numNodes[i + 1];
                // Counts below 1 are raised to 1, so every layer has at least one input and one
                // output.
                if (numinputs < 1) {
                    numinputs = 1;
                }
                if (numoutputs < 1) {
                    numoutputs = 1;
                }
                // The Layer constructor takes outputs first, then inputs.
                layers[i] = new Layer(numoutputs, numinputs);
            }

        } catch (NNException e) {
        }
    }

    public Network(int[] numNodes) {
        this(numNodes, Utility.defaultLearnRate, Utility.defaultActFuncOffset);
    }
    
    // getters
    public int numLayers() {
        return layers.length;
    }

    public String getLastPath() {
        return lastpath;
    }

    // write the network to a file
    // listener is called when thread finishes (in a thread)
    public void write(String _filepath, Listener callback) {
        write(_filepath, true, callback);
    }

    public void write(String _filepath, boolean doComments, Listener callback) {

        // A null path reuses lastpath. The variable is final so the thread below can capture it.
        final String filepath;
        if (_filepath == null) {
            filepath = lastpath;
        } else {
            filepath = _filepath;
        }

        // The file is written on a new thread and this method returns at once. The outcome arrives
        // only through the callback.
        Thread t = new Thread() {
            public void run() {

                try {

                    FileWriter fileWriter = new FileWriter(filepath);
                    BufferedWriter buffer = new BufferedWriter(fileWriter);

                    // write the number of nodes per layer
                    buffer.write(layers[0].numInputs() + " ");
                    for (int i = 0; i < layers.length; i++) {
                        buffer.write(layers[i].numOutputs() + " ");
                    }
                    if (doComments) {
                        buffer.write("\t\t\t# Network structure");
                    }
                    buffer.write("\n");

                    // write the learnrate and activation function coefficient
                    buffer.write(learnrate + " " + actfuncoff);
                    if (doComments) {
                        buffer.write("\t\t# Network parameters");
                    }
                    buffer.write("\n");

                    // write each layer
                    for (int i = 0; i < layers.length; i++) {
                        String comment = null;
                        if (doComments) {
                            comment = "Layer " + i;
                        }
                        layers[i].write(comment, buffer, callback);
                    }

                    buffer.close();

                    // lastpath changes only after the file has been written and closed.
                    lastpath = filepath;
                    if (callback != null) {
                        callback.nnDoneWriteNet(filepath);
                    }

                } catch (Exception e) {
                    if (callback != null) {
                        callback.nnError("network write error: " + filepath);
                        callback.nnDoneWriteNet(null);
                    }
                }
            }
        };
        t.start();
    }

    public void writeagain(Listener callback) {
        write(lastpath, callback);
    }

    // read the network from a file
    // listener is called when thread finishes (in a thread)
    public void read(String filepath, Listener callback) {

        // Reading runs on a new thread. Results and errors arrive only through the callback.
        Thread t = new Thread() {
            public void run() {

                try {

                    FileReader fileReader = new FileReader(filepath);
                    BufferedReader buffer = new BufferedReader(fileReader);

                    // read the number of nodes per layer

                    if (buffer.ready()) {
                        String line = buffer.readLine();

                        // remove comments
                        int comm = line.indexOf("#");
                        if (comm >= 0) {
                            line = line.substring(0, comm);
                        }

                        // check number of layers is the same
                        int netArgsI[] = Utility.parseIntArray(line);
                        // The file must have the same structure as this network; reading never
                        // resizes it. The line holds numLayers() + 1 counts.
                        if (netArgsI.length != numLayers() + 1) {
                            buffer.close();
                            if (callback != null) {
                                callback.nnError("network read: numLayers doesn't match");
                                callback.nnDoneReadNet(null);
                            }
                            return;
                        }

                        // check input layer is the same size
                        if (netArgsI[0] != layers[0].numInputs()) {
                            buffer.close();
                            if (callback != null) {
                                callback.nnError("network read: input layer doesn't match");
                                callback.nnDoneReadNet(null);
                            }
                            return;
                        }

                        // check other layers are the same size
                        for (int i = 1; i < netArgsI.length; i++) {
                            // Index 0 is the input count, so count i is checked against the
                            // outputs of layer i - 1.
                            if (netArgsI[i] != layers[i - 1].numOutputs()) {
                                buffer.close();
                                if (callback != null) {
                                    callback.nnError("network read: layer " + i + " doesn't match");
                                    callback.nnDoneReadNet(null);
                                }
                                return;
                            }
                        }

                    } else {
                        buffer.close();
                        if (callback != null) {
                            callback.nnError("network read error");
                            callback.nnDoneReadNet(null);
                        }
                        return;
                    }

                    // read the learnrate and activation function coefficient

                    String line = buffer.readLine();

                    // remove comments
                    int comm = line.indexOf("#");
                    if (comm >= 0) {
                        line = line.substring(0, comm);
                    }

                    // check there are two parameters
                    double netArgsD[] = Utility.parseDoubleArray(line);
                    if (netArgsD.length != 2) {
                        buffer.close();
                        if (callback != null) {
                            callback.nnError("network read: network paramters must be two floats");
                            callback.nnDoneReadNet(null);
                        }
                        return;
                    }

                    // set parameters
                    learnrate = netArgsD[0];
                    actfuncoff = netArgsD[1];

                    // read each layer

                    for (int i = 0; i < layers.length; i++) {
                        layers[i].read(buffer, callback);
                    }

                    buffer.close();

                    lastpath = filepath;
                    if (callback != null) {
                        callback.nnDoneReadNet(filepath);
                    }

                } catch (Exception e) {
                    if (callback != null) {
                        callback.nnError("network read error");
                        callback.nnDoneReadNet(null);
                    }
                }
            }
        };
        t.start();
    }

    public void readagain(Listener callback) {
        read(lastpath, callback);
    }

    // cannot create network with less than 2 layers of nodes
    private void checkNumNodes(int n) throws NNException {
        if (n < 2) {
            throw new NNException("minimum number of layers is 2");
        }
    }

    // returns number of inputs
    public int numInputs() {
        return layers[0].numInputs();
    }

    // returns number of outputs
    public int numOutputs() {
        return layers[layers.length - 1].numOutputs();
    }

    // initiate the network with the default weight
    public void init() {
        init(Utility.defaultWeight);
    }

    // initiate the network with given weight
    public void init(double w) {
        for (int i = 0; i < layers.length; i++) {
            layers[i].init(w);
        }
    }

    // propogate vector through the layers
    public double[] propogate(double[] inputVector) {
        // Each layer's output vector is the next layer's input.
        double[] vector = inputVector;
        for (int i = 0; i < layers.length; i++) {
            vector = layers[i].propogate(vector);
        }
        return vector;
    }

    // propogates and then back-propogates
    // returns the input-error-vector
    public double[] backProp(double[] inputVector, double[] targetVector) {

        // get output-vector
        double[] outputVector = propogate(inputVector);

        // get error-vector
        double[] errorVector = Utility.subtractVectors(targetVector, outputVector);

        // propagate output-layer error back through layers
        for (int i = layers.length - 1; i >= 0; i--) {
            errorVector = layers[i].backProp(errorVector, actfuncoff, learnrate);
        }

        return errorVector;
    }

    // must make sure all TrainingPatterns are valid for the network
    // trains network by back-propogation in a thread
    // listener is called when thread finish
    public void train(final TrainingPatternCollection patterns, final int n, final Listener callback) throws NNException {

        // Sizes are checked on the calling thread, so a mismatch throws before any training
        // starts.
        if (patterns.numInputs() != numInputs()) {
            throw new NNException("input size doesn't match");
        }
        if (patterns.numOutputs() != numOutputs()) {
            throw new NNException("output size doesn't match");
        }

        final Network network = this;

        // Training changes the weights on this thread. Nothing here synchronises it with
        // propagate, read or write calls made meanwhile.
        Thread t = new Thread() {
            public void run() {
                patterns.train(network, n, callback);
            }
        };
        t.start();
    }
}
