// Stand-in for MobileFFmpeg (com.arthenica.mobileffmpeg), written for this project.
// It runs only the command form the app uses, a stream-copy cut of an MP4:
//   -y -ss START -i IN -t DURATION -c copy -threads N OUT
// done with isoparser (mp4parser). Any other argument fails with code 1; the reason is the
// last command output (Config.printLastCommandOutput).
package com.arthenica.mobileffmpeg;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class FFmpeg {

    private static final int RETURN_CODE_FAILURE = 1;

    private FFmpeg() {
    }

    /** Runs the command synchronously; Config.RETURN_CODE_SUCCESS when it worked, else 1. */
    public static synchronized int execute(String[] arguments) {
        boolean overwrite = false;
        double start = 0;
        double duration = -1;
        String input = null;
        String output = null;
        try {
            for (int i = 0; i < arguments.length; i++) {
                String arg = arguments[i];
                switch (arg) {
                    case "-y":
                        overwrite = true;
                        break;
                    case "-ss":
                        start = parseTime(value(arguments, ++i, arg));
                        break;
                    case "-t":
                        duration = parseTime(value(arguments, ++i, arg));
                        break;
                    case "-i":
                        if (input != null) {
                            throw new IllegalArgumentException("only one input is supported");
                        }
                        input = value(arguments, ++i, arg);
                        break;
                    case "-c":
                        if (!"copy".equals(value(arguments, ++i, arg))) {
                            throw new IllegalArgumentException("only -c copy is supported");
                        }
                        break;
                    case "-threads":
                        Integer.parseInt(value(arguments, ++i, arg)); // one thread is all there is
                        break;
                    default:
                        if (arg.startsWith("-")) {
                            throw new IllegalArgumentException("unsupported option " + arg);
                        }
                        if (output != null) {
                            throw new IllegalArgumentException("only one output is supported");
                        }
                        output = arg;
                }
            }
            if (input == null) {
                throw new IllegalArgumentException("no input given (-i)");
            }
            if (output == null) {
                throw new IllegalArgumentException("no output file given");
            }
        } catch (IllegalArgumentException e) { // NumberFormatException (-threads) too
            return fail("Invalid arguments: " + e.getMessage());
        }

        File in = new File(input);
        File out = new File(output);
        if (!in.isFile()) {
            return fail(input + ": No such file or directory");
        }
        if (out.exists() && !overwrite) {
            return fail("File '" + output + "' already exists. Not overwriting (no -y).");
        }
        File dir = out.getAbsoluteFile().getParentFile();
        if (dir == null || !dir.isDirectory()) {
            return fail(output + ": No such file or directory");
        }
        try {
            String summary = cut(in, out, start, duration);
            // The kept output is only this short summary, not the full FFmpeg log that
            // MobileFFmpeg keeps as the last command output.
            Config.setLastCommandOutput(summary);
            return Config.RETURN_CODE_SUCCESS;
        } catch (Exception e) {
            out.delete();
            return fail("Cutting " + input + " failed: " + e);
        }
    }

    private static String cut(File in, File out, double start, double duration) throws Exception {
        try (FileDataSourceImpl source = new FileDataSourceImpl(in)) {
            Movie movie = MovieCreator.build(source);
            List<Track> tracks = new ArrayList<>(movie.getTracks());

            // Stream copy starts at a key frame: move the start back to the first track's sync sample.
            for (Track track : tracks) {
                long[] sync = track.getSyncSamples();
                if (sync != null && sync.length > 0) {
                    double keyTime = 0;
                    for (long sample : sync) { // sync sample numbers start at 1
                        double time = sampleTime(track, sample - 1);
                        if (time > start) {
                            break;
                        }
                        keyTime = time;
                    }
                    start = keyTime;
                    break;
                }
            }
            double end = duration < 0 ? Double.MAX_VALUE : start + duration;

            movie.setTracks(new ArrayList<Track>());
            StringBuilder summary = new StringBuilder();
            for (Track track : tracks) {
                long from = firstSampleAtOrAfter(track, start);
                long to = firstSampleAtOrAfter(track, end);
                if (to > from) {
                    movie.addTrack(new CroppedTrack(track, from, to));
                    summary.append("\n  ").append(track.getHandler()).append(" track: samples ")
                            .append(from).append("..").append(to - 1);
                }
            }
            if (movie.getTracks().isEmpty()) {
                throw new IllegalStateException("no samples from " + start + " s on");
            }
            Container container = new DefaultMp4Builder().build(movie);
            try (FileOutputStream stream = new FileOutputStream(out)) {
                container.writeContainer(stream.getChannel());
            }
            return "Cut " + in + " from " + start + " s" + (duration < 0 ? "" : " for " + duration + " s")
                    + " to " + out + summary;
        }
    }

    /** Start time in seconds of the sample at the 0-based index. */
    private static double sampleTime(Track track, long index) {
        long[] durations = track.getSampleDurations();
        long units = 0;
        for (int i = 0; i < index && i < durations.length; i++) {
            units += durations[i];
        }
        return (double) units / track.getTrackMetaData().getTimescale();
    }

    /** 0-based index of the first sample starting at or after the time; the sample count if none. */
    private static long firstSampleAtOrAfter(Track track, double seconds) {
        long[] durations = track.getSampleDurations();
        double timescale = track.getTrackMetaData().getTimescale();
        long units = 0;
        for (int i = 0; i < durations.length; i++) {
            if (units / timescale >= seconds) {
                return i;
            }
            units += durations[i];
        }
        return durations.length;
    }

    private static String value(String[] arguments, int index, String option) {
        if (index >= arguments.length) {
            throw new IllegalArgumentException("option " + option + " needs a value");
        }
        return arguments[index];
    }

    /** [[HH:]MM:]SS[.fraction] in seconds. */
    private static double parseTime(String text) {
        String[] fields = text.split(":", -1);
        if (fields.length > 3) {
            throw new IllegalArgumentException("invalid time " + text);
        }
        double seconds = 0;
        for (String field : fields) {
            if (field.isEmpty() || field.startsWith("-") || field.startsWith("+")) {
                throw new IllegalArgumentException("invalid time " + text);
            }
            try {
                seconds = seconds * 60 + Double.parseDouble(field);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("invalid time " + text);
            }
        }
        return seconds;
    }

    private static int fail(String reason) {
        Config.setLastCommandOutput(reason);
        return RETURN_CODE_FAILURE;
    }
}
