// OData V4 stand-in for the driver's tests: @sap-ux/fe-mockserver-core serving metadata.xml and data/*.json at /odata/ on 127.0.0.1
const fs = require('fs');
const http = require('http');
const path = require('path');
const FEMockserver = require('@sap-ux/fe-mockserver-core').default;

const port = Number(process.env.PORT || process.argv[2] || 4004);
const sets = [...fs.readFileSync(path.join(__dirname, 'metadata.xml'), 'utf8').matchAll(/<EntitySet Name="(\w+)"/g)].map(m => m[1]);
const server = new FEMockserver({
    services: [{ urlPath: '/odata', metadataPath: path.join(__dirname, 'metadata.xml'), mockdataPath: path.join(__dirname, 'data'),
        generateMockData: false, logRequests: true, noETag: true }]
});
server.isReady.then(() => {
    const router = server.getRouter();
    http.createServer((req, res) => {
        console.log(req.method + ' ' + req.url);
        if (req.method === 'GET' && req.url === '/odata/') { // a V4 service document is JSON
            res.setHeader('Content-Type', 'application/json;odata.metadata=minimal');
            return res.end(JSON.stringify({ '@odata.context': '$metadata', value: sets.map(n => ({ name: n, kind: 'EntitySet', url: n })) }));
        }
        router(req, res, () => { res.statusCode = 404; res.end('Not Found'); });
    }).listen(port, '127.0.0.1', () => console.log('listening on 127.0.0.1:' + port));
});
