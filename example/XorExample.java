/*
 * Trains a two-input, three-hidden, one-output network on the four XOR patterns, prints what the
 * trained network gives for each, then writes the network and the patterns to the files named by
 * the first and second arguments. Each call that reports through the Listener is followed by an
 * acquire on the done semaphore. The semaphore starts with no permits, so main blocks until the
 * matching done callback releases one. This keeps the printing after training, and each write
 * after the step before it.
 */
import java.util.concurrent.Semaphore;

import uk.co.bridetix.NN.Listener;
import uk.co.bridetix.NN.Network;
import uk.co.bridetix.NN.TrainingPatternCollection;

// trains a [2,3,1] network on XOR, prints its outputs, and writes the network and the patterns
// usage: java -cp target/classes example/XorExample.java <network file> <pattern file>
public class XorExample implements Listener {
    /**
     * Zero initial permits mean each acquire in main waits for exactly one later release.
     */
    Semaphore done = new Semaphore(0); // released by each callback

    public void nnDoneTrain() { System.out.println("trained"); done.release(); }
    public void nnDoneWriteNet(String path) { System.out.println("network written: " + path); done.release(); }
    public void nnDoneReadNet(String path) { System.out.println("network read: " + path); done.release(); }
    public void nnDoneWritePat(String path) { System.out.println("patterns written: " + path); done.release(); }
    public void nnDoneReadPat(String path) { System.out.println("patterns read: " + path); done.release(); }
    public void nnError(String error) { System.out.println("error: " + error); }

    public static void main(String[] args) throws Exception {
        XorExample listener = new XorExample();
        double[][] inputs = {{0, 0}, {0, 1}, {1, 0}, {1, 1}};
        double[] targets = {0, 1, 1, 0};

        // Layer sizes run from input to output, so this is 2 inputs, one hidden layer of 3 and 1
        // output.
        Network network = new Network(new int[] {2, 3, 1});
        network.init();

        TrainingPatternCollection patterns = new TrainingPatternCollection(2, 1);
        for (int i = 0; i < inputs.length; i++) {
            patterns.add(inputs[i], new double[] {targets[i]});
        }

        network.train(patterns, 10000, listener);
        listener.done.acquire();

        for (int i = 0; i < inputs.length; i++) {
            // propogate returns the output vector, and index 0 is the only output neuron.
            double output = network.propogate(inputs[i])[0];
            System.out.printf("%.0f xor %.0f -> %.3f (target %.0f)%n", inputs[i][0], inputs[i][1], output, targets[i]);
        }

        network.write(args[0], listener);
        listener.done.acquire();
        patterns.write(args[1], listener);
        listener.done.acquire();
    }
}
