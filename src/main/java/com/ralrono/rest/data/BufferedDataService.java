/*
 * Collects MetaDomain entities in three separate buffers, one each for register, patch and upsert
 * calls. When a buffer reaches bufferSize, its contents go in one batch to the matching
 * DataServiceRemote method, called with true. Each buffer is a concurrent set, so an entity that
 * is equal to one already held is stored only once until the next send. flush sends whatever is
 * left; entities still under the threshold stay unsent until it is called.
 */
package com.ralrono.rest.data;

import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.exception.WhereoilException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BufferedDataService {

    private final InternalBuffer saveBuffer;
    private final InternalBuffer patchBuffer;
    private final InternalBuffer upsertBuffer;

    public BufferedDataService(final DataServiceRemote dataServiceRemote,
                               final String namespace,
                               final int bufferSize) {
        upsertBuffer = new InternalBuffer(bufferSize) {
            void send(final Set<MetaDomain> domainsBuffer) throws WhereoilException {
                dataServiceRemote.upsertEntities(namespace, domainsBuffer, true);
            }
        };
        saveBuffer = new InternalBuffer(bufferSize) {
            void send(final Set<MetaDomain> domainsBuffer) throws WhereoilException {
                dataServiceRemote.registerEntities(namespace, domainsBuffer, true);
            }
        };
        patchBuffer = new InternalBuffer(bufferSize) {
            void send(final Set<MetaDomain> domainsBuffer) throws WhereoilException {
                dataServiceRemote.patchEntities(namespace, domainsBuffer, true);
            }
        };
    }

    public BufferedDataService(final DataServiceRemote dataServiceRemote,
                               final String namespace) {
        // The default batch size is 300 entities.
        this(dataServiceRemote, namespace, 300);
    }


    public void registerEntity(final MetaDomain d) throws WhereoilException {
        saveBuffer.register(d);
    }
    public void registerEntities(final Collection<MetaDomain> domains) throws WhereoilException {
        saveBuffer.register(domains);
    }
    public void registerEntities(final MetaDomain... domains) throws WhereoilException {
        saveBuffer.register(Arrays.asList(domains));
    }

    public void upsertEntity(final MetaDomain d) throws WhereoilException {
        upsertBuffer.register(d);
    }
    public void upsertEntities(final Collection<MetaDomain> domains) throws WhereoilException {
        upsertBuffer.register(domains);
    }
    public void upsertEntities(final MetaDomain... domains) throws WhereoilException {
        upsertBuffer.register(Arrays.asList(domains));
    }

    public void patchEntity(final MetaDomain d) throws WhereoilException {
        patchBuffer.register(d);
    }
    public void patchEntities(final Collection<MetaDomain> domains) throws WhereoilException {
        patchBuffer.register(domains);
    }
    public void patchEntities(final MetaDomain... domains) throws WhereoilException {
        patchBuffer.register(Arrays.asList(domains));
    }

    public void flush() throws WhereoilException {
        // Buffers are flushed in the order save, patch, upsert; if one send throws, the buffers
        // after it are not flushed.
        saveBuffer.flush();
        patchBuffer.flush();
        upsertBuffer.flush();
    }


    /**
     * Subclasses supply only send. The set is the lock object for all adds, size checks and sends.
     */
    private static abstract class InternalBuffer {

        private final int bufferSize;

        public InternalBuffer(final int bufferSize) {
            this.bufferSize = bufferSize;
        }

        abstract void send(final Set<MetaDomain> domains) throws WhereoilException;

        /**
         * The add and the size check take the lock separately, so another thread may send the set
         * in between, and the check then finds it below the threshold.
         */
        void register(final MetaDomain d) throws WhereoilException {
            synchronized (domainsBuffer) {
                domainsBuffer.add(d);
            }
            flushIfNeeded();
        }

        void register(final Collection<MetaDomain> collection) throws WhereoilException {
            synchronized (domainsBuffer) {
                domainsBuffer.addAll(collection);
            }
            flushIfNeeded();
        }

        void flushIfNeeded() throws WhereoilException {
            synchronized (domainsBuffer) {
                // With size 300, the 300th entity triggers a send of all 300; a collection add can
                // overshoot, so 250 held plus 100 added sends 350 at once.
                if( domainsBuffer.size() >= bufferSize) {

                    // The set is cleared only after send returns, so if send throws, the entities
                    // stay buffered and go out with the next send.
                    send(domainsBuffer);
                    domainsBuffer.clear();
                }
            }
        }

        public void flush() throws WhereoilException {
            synchronized (domainsBuffer) {
                // An empty buffer makes no remote call.
                if( !domainsBuffer.isEmpty()){
                    send(domainsBuffer);
                    domainsBuffer.clear();
                }
            }
        }

        private final Set<MetaDomain> domainsBuffer = ConcurrentHashMap.newKeySet();
    }
}
