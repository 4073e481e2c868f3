/*
 * Tests networks and pattern collections through their public calls, using a Recorder that queues
 * each Listener callback so a test can wait for it and check its order and path. Forward and
 * backward passes are checked against sigmoid values worked out by hand from small weight files.
 * Other tests round-trip networks and patterns through files in a temporary folder. Malformed
 * files must give an error callback followed by a done callback with a null path.
 */
package uk.co.bridetix.NN;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NNTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // records each callback as a line
    static class Recorder implements Listener {
        BlockingQueue<String> events = new LinkedBlockingQueue<String>();

        public void nnDoneTrain() { events.add("train"); }
        public void nnDoneWriteNet(String path) { events.add("writeNet " + path); }
        public void nnDoneReadNet(String path) { events.add("readNet " + path); }
        public void nnDoneWritePat(String path) { events.add("writePat " + path); }
        public void nnDoneReadPat(String path) { events.add("readPat " + path); }
        /**
         * Only the word is queued, not the message, so tests check that an error happened but not
         * its text.
         */
        public void nnError(String error) { events.add("error"); }

        String next() throws InterruptedException {
            // Waits up to ten seconds for the next callback, in arrival order; a null from a
            // timeout fails the test.
            String event = events.poll(10, TimeUnit.SECONDS);
            assertNotNull("no callback", event);
            return event;
        }
    }

    Recorder rec = new Recorder();

    static final double[][] XOR_IN = {{0, 0}, {0, 1}, {1, 0}, {1, 1}};

    static double sigmoid(double x) {
        return 1 / (1 + Math.exp(-x));
    }

    String file(String name, String text) throws Exception {
        File f = new File(folder.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f.getPath();
    }

    /**
     * Writes the text to net.txt, reads it into a fresh network, and requires the next callback to
     * name that path.
     */
    Network readNet(int[] sizes, String text) throws Exception {
        Network net = new Network(sizes);
        String path = file("net.txt", text);
        net.read(path, rec);
        assertEquals("readNet " + path, rec.next());
        return net;
    }

    /**
     * Targets are 0 only for {0,0} and 1 otherwise, so this is OR on the XOR inputs.
     */
    TrainingPatternCollection or() throws NNException {
        TrainingPatternCollection c = new TrainingPatternCollection(2, 1);
        for (int i = 0; i < 4; i++) {
            c.add(XOR_IN[i], new double[] {i == 0 ? 0 : 1});
        }
        return c;
    }

    @Test
    public void buildAndInit() {
        Network net = new Network(new int[] {2, 3, 1});
        assertEquals(2, net.numLayers());
        assertEquals(2, net.numInputs());
        assertEquals(1, net.numOutputs());
        net.init();
        double first = net.propogate(XOR_IN[3])[0];
        net.init();
        // A delta of 0 means any difference passes, since two random inits should give different
        // outputs.
        assertNotEquals(first, net.propogate(XOR_IN[3])[0], 0);
    }

    @Test
    public void propogateThroughLayers() throws Exception {
        // After the size line comes 0.5 0.1, then one line per neuron holding its weights and then
        // its bias: layer 0 is weight 2, bias -1 and layer 1 is weight 3, bias 0.5.
        Network net = readNet(new int[] {1, 1, 1},
                "1 1 1\t# structure\n0.5 0.1\n2 -1\t# Layer 0\n3 0.5\n");
        // Input 3 gives sigmoid(2*3-1)=sigmoid(5) from layer 0, then sigmoid(3*sigmoid(5)+0.5)
        // from layer 1.
        assertEquals(sigmoid(3 * sigmoid(2 * 3 - 1) + 0.5), net.propogate(new double[] {3})[0], 1e-12);
    }

    @Test
    public void backPropUsesOldWeightsThenAdjusts() throws Exception {
        Network net = readNet(new int[] {1, 1}, "1 1\n0.5 0.1\n2 -1\n");
        double out = sigmoid(1);
        // With input 1 the output is sigmoid(2*1-1)=sigmoid(1), and the error is target 1 minus
        // that output. The 0.1 from the file is added to the sigmoid slope.
        double delta = (1 - out) * (out * (1 - out) + 0.1);
        double[] inputErrors = net.backProp(new double[] {1}, new double[] {1});
        // The input error is the old weight 2 times delta, so it must be taken before the weight
        // changes.
        assertArrayEquals(new double[] {2 * delta}, inputErrors, 1e-12);
        // Weight and bias each rise by rate*delta*1, so x becomes 1+2*rate*delta. Expecting
        // 1+delta means the 0.5 in the file acts as the learning rate.
        assertEquals(sigmoid(1 + delta), net.propogate(new double[] {1})[0], 1e-12);
    }

    @Test
    public void collectPatterns() throws NNException {
        TrainingPatternCollection c = or();
        c.add(new TrainingPattern(new double[] {0.5, 0.5}, new double[] {1}));
        assertEquals(5, c.numPatterns());
        c.clear();
        assertEquals(0, c.numPatterns());
    }

    @Test
    public void addRejectsWrongSizes() throws NNException {
        TrainingPatternCollection c = or();
        // The first case has one input instead of two, and the second has two outputs instead of
        // one.
        double[][][] wrong = {{{1}, {1}}, {{1, 1}, {1, 1}}};
        for (double[][] p : wrong) {
            try {
                c.add(p[0], p[1]);
                fail("added " + p[0].length + " inputs, " + p[1].length + " outputs");
            } catch (NNException e) {
            }
            try {
                c.add(new TrainingPattern(p[0], p[1]));
                fail("added pattern of " + p[0].length + " inputs, " + p[1].length + " outputs");
            } catch (NNException e) {
            }
        }
        // Both forms of add must throw, and neither may store the rejected pattern.
        assertEquals(4, c.numPatterns());
    }

    @Test
    public void trainInThread() throws Exception {
        Network net = new Network(new int[] {2, 3, 1});
        net.init();
        // Training reports through the recorder, so the results are checked only after the train
        // callback arrives.
        net.train(or(), 2000, rec);
        assertEquals("train", rec.next());
        for (int i = 0; i < 4; i++) {
            assertEquals(i == 0 ? 0 : 1, net.propogate(XOR_IN[i])[0], 0.1);
        }
    }

    @Test
    public void trainRejectsOtherSizes() {
        Network net = new Network(new int[] {2, 3, 1});
        // These collections do not match the network's 2 inputs and 1 output, so train must throw
        // at once.
        TrainingPatternCollection[] wrong = {new TrainingPatternCollection(3, 1), new TrainingPatternCollection(2, 2)};
        for (TrainingPatternCollection c : wrong) {
            try {
                net.train(c, 1, rec);
                fail("trained on " + c.numInputs() + " inputs, " + c.numOutputs() + " outputs");
            } catch (NNException e) {
            }
        }
    }

    @Test
    public void writeAndReadNetwork() throws Exception {
        Network net = new Network(new int[] {2, 3, 1});
        net.init();
        String path = new File(folder.getRoot(), "net.txt").getPath();
        net.write(path, rec);
        assertEquals("writeNet " + path, rec.next());

        Network copy = new Network(new int[] {2, 3, 1});
        copy.read(path, rec);
        assertEquals("readNet " + path, rec.next());
        for (double[] in : XOR_IN) {
            assertArrayEquals(net.propogate(in), copy.propogate(in), 0);
        }

        // writeagain and readagain reuse the path last read or written, so the callbacks name the
        // same path. The init in between scrambles net, and readagain must restore copy's weights.
        copy.writeagain(rec);
        assertEquals("writeNet " + path, rec.next());
        net.init();
        net.readagain(rec);
        assertEquals("readNet " + path, rec.next());
        assertArrayEquals(copy.propogate(XOR_IN[1]), net.propogate(XOR_IN[1]), 0);
    }

    @Test
    public void networkFileErrors() throws Exception {
        Network net = new Network(new int[] {2, 3, 1});
        net.init();
        double[] before = net.propogate(XOR_IN[3]);
        // The cases are too few layer sizes, a wrong input count, a wrong hidden size, and a
        // weight that is not a number.
        String[] bad = {"2 3\n", "3 3 1\n", "2 4 1\n", "2 3 1\n0.5 0.1\n1 2 x\n"};
        for (String text : bad) {
            net.read(file("bad.txt", text), rec);
            assertEquals(text, "error", rec.next());
            assertEquals("readNet null", rec.next());
        }
        // A failed read must leave the earlier weights in place.
        assertArrayEquals(before, net.propogate(XOR_IN[3]), 0);

        // A directory cannot be opened as a file, so the write fails.
        net.write(folder.getRoot().getPath(), rec);
        assertEquals("error", rec.next());
        assertEquals("writeNet null", rec.next());
    }

    @Test
    public void writeAndReadPatterns() throws Exception {
        TrainingPatternCollection c = new TrainingPatternCollection(2, 1);
        for (int i = 0; i < 4; i++) {
            // Values such as 1/3 test that writing, reading and writing again gives the same
            // bytes.
            c.add(XOR_IN[i], new double[] {i / 3.0});
        }
        String path = new File(folder.getRoot(), "pat.txt").getPath();
        c.write(path, rec);
        assertEquals("writePat " + path, rec.next());

        TrainingPatternCollection copy = new TrainingPatternCollection(2, 1);
        copy.read(path, rec);
        assertEquals("readPat " + path, rec.next());
        assertEquals(4, copy.numPatterns());

        String copyPath = new File(folder.getRoot(), "copy.txt").getPath();
        copy.write(copyPath, rec);
        assertEquals("writePat " + copyPath, rec.next());
        assertArrayEquals(Files.readAllBytes(new File(path).toPath()), Files.readAllBytes(new File(copyPath).toPath()));
    }

    @Test
    public void patternFileErrors() throws Exception {
        // The cases are a wrong input count, a wrong output count, an output line with two values
        // instead of one, and a file that ends before the outputs.
        String[] bad = {"3 1\n", "2 2\n", "2 1\npattern\n0 1\n1 1\n", "2 1\npattern\n0 1\n"};
        for (String text : bad) {
            TrainingPatternCollection c = new TrainingPatternCollection(2, 1);
            c.read(file("bad.txt", text), rec);
            assertEquals(text, "error", rec.next());
            assertEquals("readPat null", rec.next());
        }
    }
}
