/*
 * Stand-in for TensorFlow Lite's Interpreter (its native runtime cannot run on this JVM). It does not run a
 * network: the model assets are blank placeholders whose text names the model, and each named model gets a
 * plain rule that fills the output tensors from the input tensors, so that the SDK's own decoding runs on
 * the frames and images a test or the example makes. Only the members the SDK calls.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

public final class Interpreter implements AutoCloseable {

    /** Fills a model's outputs from its inputs. */
    interface Rule {
        void run(Object[] inputs, Map<Integer, Object> outputs);
    }

    private final Rule rule;

    public Interpreter(ByteBuffer model) {
        ByteBuffer copy = model.duplicate();
        copy.rewind();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        String name = new String(bytes, StandardCharsets.UTF_8).trim();
        rule = ruleFor(name);
    }

    private static Rule ruleFor(String name) {
        switch (name) {
            case "card_detector":
                return CardModelRules::detectNumberBand;
            case "card_digits":
                return CardModelRules::readDigits;
            case "face_detection_short_range":
                return new FaceModelRule();
            default:
                throw new IllegalArgumentException("No stand-in rule for model '" + name + "'");
        }
    }

    public void run(Object input, Object output) {
        rule.run(new Object[]{input}, Collections.singletonMap(0, output));
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        rule.run(inputs, outputs);
    }

    /**
     * Unlike the real Interpreter, close frees nothing here, and run still works after it instead
     * of throwing IllegalStateException.
     */
    @Override
    public void close() {
    }
}
