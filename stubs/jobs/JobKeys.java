// Stand-in for kotlinx.coroutines.Job.Key (coroutine library piece): the context key of the job.
package jobs;

public final class JobKeys {
    public static final Object JOB = new Object() {
        @Override
        public String toString() {
            return "Job";
        }
    };

    private JobKeys() {
    }
}
