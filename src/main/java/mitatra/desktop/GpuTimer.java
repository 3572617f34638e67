/*
 * Times one render stage on the GPU using a ring of four GL_TIME_ELAPSED queries. begin opens a
 * query in slot next, and end closes it, marks it pending and advances next. poll hands finished
 * results, in nanoseconds, to Platform.recordPerformance, oldest first. Calls need a current GL
 * context. If the ring stays full for 120 consecutive begins, its queries are deleted and
 * generated again.
 */
package mitatra.desktop;

import java.util.Arrays;

import org.lwjgl.opengl.GL33;

import mitatra.core.RLog;

/** Small ring of OpenGL timer queries. */
public final class GpuTimer {
    private final int stage;
    private final int[] queries = new int[4];
    private final boolean[] pending = new boolean[4];
    private int next;
    private boolean created, active;
    private boolean broken;
    private int fullFrames; // consecutive frames with a saturated ring

    public GpuTimer(int stage){this.stage=stage;}

    public void poll(){
        if(!created || broken)return;
        // The oldest pending slot is next minus the pending count. Example: next = 1 with 3
        // pending gives (1+4-3)%4 = 2, so slots 2, 3 and 0 are read.
        int i=(next+queries.length-countPending())%queries.length;
        for(int n=0,total=countPending();n<total;n++,i=(i+1)%queries.length){
            if(!pending[i])continue;
            // Stops at the first unfinished query, so results are reported in the order they were
            // issued.
            if(GL33.glGetQueryObjecti(queries[i],GL33.GL_QUERY_RESULT_AVAILABLE)==0)return;
            long ns=GL33.glGetQueryObjecti64(queries[i],GL33.GL_QUERY_RESULT);
            pending[i]=false; Platform.recordPerformance(stage,ns);
        }
    }

    public void begin(){
        if(broken)return;
        if(!created){GL33.glGenQueries(queries);created=true;}
        // Calling begin while a query is open closes that query first.
        if(active)end();
        // next is still pending only when all four queries are in flight.
        if(pending[next]){
            // Ring saturated: skip timing this frame; if it stays saturated for
            // many frames, drop and recreate the whole ring.
            active=false;
            if(++fullFrames>=120){
                for(int query:queries)if(query!=0) GL33.glDeleteQueries(query);
                GL33.glGenQueries(queries);
                Arrays.fill(pending,false);
                next=0; fullFrames=0;
                RLog.w("gpu","GpuTimer(stage "+stage+"): queries never completed, recreated");
            }
            return;
        }
        fullFrames=0;
        GL33.glBeginQuery(GL33.GL_TIME_ELAPSED,queries[next]); active=true;
    }

    public void end(){
        if(!active)return;
        GL33.glEndQuery(GL33.GL_TIME_ELAPSED);pending[next]=true;
        next=(next+1)%queries.length;active=false;
    }

    /**
     * Clears the flags without deleting query names. The next begin generates a new set.
     */
    public void reset(){created=false;active=false;Arrays.fill(pending,false);next=0;}

    private int countPending(){int c=0;for(boolean b:pending)if(b)c++;return c;}
}
