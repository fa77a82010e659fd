/*
 * Checks the tester service's life cycle and configuration. On load the service creates its eight
 * collections and the indexes on fresult, close releases its MongoDB client, and info lists no
 * runs when nothing is running. setConfig validates its input and masks passwords, and a saved
 * server list takes effect only after the service is closed and loaded again.
 */
package pridalia.service.ubsi.test;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.container.Container;

class ServiceTest extends TesterBase {

    @Test
    void startMakesCollectionsAndCloseDisconnects() throws Exception {
        // Service.MongoDBTest is the service's database handle, so this lists what the service
        // created when it loaded.
        List<String> names = Service.MongoDBTest.listCollectionNames().into(new ArrayList<>());
        for (String name : List.of("fcase", "ftask", "frun", "fresult", "pcase", "ptask", "prun", "presult"))
            assertTrue(names.contains(name), name);
        List<String> indexes = new ArrayList<>();
        for (Document index : Service.MongoDBTest.getCollection("fresult").listIndexes())
            indexes.add(index.getString("name"));
        // tid_1 and rid_1 are MongoDB's default names for single-field ascending indexes on tid
        // and rid.
        assertTrue(indexes.containsAll(List.of("tid_1", "rid_1")), indexes.toString());

        // After close the client field is null, and any request fails with an error naming the
        // service. The service is then loaded again so the test leaves it running, as it found it.
        Container.close();
        assertNull(Service.MongoDBClient);
        Exception e = assertThrows(Exception.class, () -> call("info"));
        assertTrue(e.getMessage().contains(SERVICE));
        Container.load(Service.class);
    }

    @Test
    void infoIsEmptyWhenIdle() throws Exception {
        Map info = (Map) call("info");
        assertEquals(0, ((Object[]) info.get("function_test_running")).length);
        assertEquals(0, ((Object[]) info.get("performance_test_running")).length);
    }

    @Test
    void configIsCheckedSavedAndUsedAfterRestart() throws Exception {
        // With no server list the config is refused with this exact message. A host of only a
        // space is refused as empty.
        assertEquals("no MongoDB server", assertThrows(Exception.class, () -> call("setConfig", "{}")).getMessage());
        assertTrue(assertThrows(Exception.class, () -> call("setConfig",
                "{ 'mongo_servers': [ { 'host': ' ', 'port': 1 } ] }")).getMessage().contains("host is empty"));

        // The new config is saved but not applied. mongo_servers still shows the live port, the
        // new server appears only under mongo_servers_restart, and the password comes back as
        // asterisks.
        call("setConfig", "{ 'mongo_servers': [ { 'host': 'localhost', 'port': 27018 } ], " +
                "'mongo_auth': [ { 'username': 'u', 'password': 'secret' } ] }");
        Config config = (Config) call("getConfig");
        assertEquals(port, config.mongo_servers.get(0).port);
        assertEquals(27018, config.mongo_servers_restart.get(0).port);
        assertEquals("******", config.mongo_auth_restart.get(0).password);

        call("setConfig", "{ 'mongo_servers': [ { 'host': 'localhost', 'port': " + port + " } ] }");
        // A close followed by a load picks up the saved config, which here points back at the test
        // port.
        Container.close();
        Container.load(Service.class);
        config = (Config) call("getConfig");
        assertEquals("localhost", config.mongo_servers.get(0).host);
        assertEquals(port, config.mongo_servers.get(0).port);

        MongoUtil.Auth auth = new MongoUtil.Auth();
        auth.username = "u";
        auth.password = "secret";
        // The live MongoDB config is set directly, so that getConfig must mask the password in its
        // answer while leaving the live value unchanged.
        Service.MongoDBConfig.auth = List.of(auth);
        assertEquals("******", ((Config) call("getConfig")).mongo_auth.get(0).password);
        assertEquals("secret", Service.MongoDBConfig.auth.get(0).password);
    }
}
