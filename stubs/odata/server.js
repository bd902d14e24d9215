// OData V4 stand-in for the driver's tests: @sap-ux/fe-mockserver-core serving metadata.xml and data/*.json at /odata/ on 127.0.0.1
const http = require('http');
const path = require('path');
const FEMockserver = require('@sap-ux/fe-mockserver-core').default;

const port = Number(process.env.PORT || process.argv[2] || 4004);
const server = new FEMockserver({
    services: [{ urlPath: '/odata', metadataPath: path.join(__dirname, 'metadata.xml'), mockdataPath: path.join(__dirname, 'data'),
        generateMockData: false, logRequests: true, noETag: true }]
});
server.isReady.then(() => {
    const router = server.getRouter();
    http.createServer((req, res) => {
        console.log(req.method + ' ' + req.url);
        router(req, res, () => { res.statusCode = 404; res.end('Not Found'); });
    }).listen(port, '127.0.0.1', () => console.log('listening on 127.0.0.1:' + port));
});
